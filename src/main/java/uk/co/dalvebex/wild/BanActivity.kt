package uk.co.dalvebex.wild

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import uk.co.dalvebex.wild.Messaging.Firebase.BanType
import uk.co.dalvebex.wild.Messaging.Firebase.RawUserBan

/**
 * Shows the ban passed as the "BanInfo" extra. Callers start it with CLEAR_TASK, so there is
 * nothing to go back to.
 */
class BanActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ban = intent.getParcelableExtra<RawUserBan>("BanInfo")
        var text = getString(R.string.launch_ban_found)
        if (ban != null) {
            text += "\n" + ban.reasontype.getLocalizedReason(this)
            if (ban.reason != null) text += "\n" + ban.reason
            // A permanent ban has no end worth showing.
            if (ban.type == BanType.Temporary) text += "\n" + ban.BannedUntilDT().toString("yyyy-MM-dd HH:mm")
        }
        val view = TextView(this)
        view.gravity = Gravity.CENTER
        view.text = text
        setContentView(view)
    }
}

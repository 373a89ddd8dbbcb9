package uk.co.dalvebex.wild

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import uk.co.dalvebex.wild.Messaging.Firebase.BanType
import uk.co.dalvebex.wild.Messaging.Firebase.RawUserBan

/**
 * Shows the ban passed as the extra "BanInfo": its reason and how long it lasts. It offers no way
 * back into the app; its callers start it on a cleared task.
 */
class BanActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ban)
        val ban = intent.getParcelableExtra<RawUserBan>("BanInfo") ?: return
        var reason = ban.reasontype.getLocalizedReason(this)
        if (ban.reason != null) reason += ": " + ban.reason
        findViewById<TextView>(R.id.tvBanReason).text = reason
        findViewById<TextView>(R.id.tvBanUntil).text = if (ban.type == BanType.Permanent) {
            "Permanent"
        } else {
            "Until " + DateFormat.getDateTimeInstance().format(ban.BannedUntilDT().toDate())
        }
    }
}

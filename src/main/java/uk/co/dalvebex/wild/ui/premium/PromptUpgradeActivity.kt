/*
 * Shows an upgrade prompt and logs two analytics events each time onCreate runs, which includes
 * when the activity is recreated. Tapping the upgrade button opens PremiumActivity with a source
 * extra and then finishes this activity, so pressing back does not return to the prompt.
 */
package uk.co.dalvebex.wild.ui.premium

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import uk.co.dalvebex.wild.PremiumActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ViewIds

class PromptUpgradeActivity: AppCompatActivity() {
    lateinit var analytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prompt_upgrade)
        analytics = FirebaseAnalytics.getInstance(this)
        analytics.logEvent("locateUserUpradePrompt", null)
        analytics.logEvent("ab43d_locateUserUpgradePrompt", null)
        findViewById<Button>(ViewIds.btnUpgrade).setOnClickListener {
            Intent(this, PremiumActivity::class.java).run {
                // PremiumActivity can read this extra to tell that the user came from this prompt.
                putExtra("source", "promptUpgradeActivity")
                startActivity(this)
            }
            finish()
        }
    }

}

/*
 * Shows the onboarding pages with dot tabs and a button that opens HouseRulesActivity, or sends an
 * already signed-in Firebase user straight to MainActivity. Both navigations clear the task, so
 * this activity is not left on the back stack.
 */
package uk.co.dalvebex.wild

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import uk.co.dalvebex.wild.ui.HouseRulesActivity
import uk.co.dalvebex.wild.ui.main.SectionsPagerAdapter
import uk.co.dalvebex.wild.ui.main.MainActivity

class WelcomeActivity : AppCompatActivity() {
    private var analytics: FirebaseAnalytics? = null

    private fun navigateToMain() {
        val mainIntent = Intent(applicationContext, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the task before MainActivity starts, so back does not
        // return here.
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(mainIntent)
    }

    private fun openHouseRules(view: View) {
        // analytics stays null until onCreate assigns it, hence the safe calls.
        analytics?.logEvent("WelcomeActivity_WelcomeClicked",null)
        val acceptHouseRules = Intent(view.context, HouseRulesActivity::class.java)
        acceptHouseRules.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(acceptHouseRules)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs = findViewById<TabLayout>(R.id.tabDots)
        tabs.setupWithViewPager(viewPager)
        analytics = FirebaseAnalytics.getInstance(MyApp.appContext)
        val btnWelcome = findViewById<AppCompatButton>(R.id.btnLetsGo)
        btnWelcome.setOnClickListener { view -> openHouseRules(view) }

        // startActivity does not end onCreate, so the layout is still built and
        // WelcomeActivity_Displayed is still logged for a signed-in user.
        if (FirebaseAuth.getInstance().currentUser != null) {
            navigateToMain()
        }
        analytics?.logEvent("WelcomeActivity_Displayed", null)
    }
}

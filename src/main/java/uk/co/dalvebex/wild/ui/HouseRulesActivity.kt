/*
 * Shows the house rules, and the continue button opens LoginActivity only once the agreement
 * checkbox is ticked. The checkbox listener copies its state into rulesAgreed, and continueToLogin
 * reads it on each click; a click while unticked shows a toast instead. The screen being shown and
 * the rules being agreed are each logged as analytics events.
 */
package uk.co.dalvebex.wild.ui

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableBoolean
import com.google.firebase.analytics.FirebaseAnalytics
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ViewIds
import uk.co.dalvebex.wild.ToastUtils

class HouseRulesActivity: AppCompatActivity() {

    private var analytics: FirebaseAnalytics? = null
    val rulesAgreed = ObservableBoolean()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_house_rules)

        // Starts as false; only the checkbox listener sets it to true.
        rulesAgreed.set(false)

        val agreeCheckbox = findViewById<CheckBox>(R.id.chkbxAgreeRules)
        agreeCheckbox.setOnCheckedChangeListener { _, isChecked -> rulesAgreed.set(isChecked) }

        agreeCheckbox.text = getString(R.string.AgreeHouseRules)

        val houseRulesLink = findViewById<TextView>(ViewIds.tvTermsOfUse)
        // Html.fromHtml turns the string's markup into spans, and LinkMovementMethod makes any
        // links in it tappable.
        houseRulesLink.text = Html.fromHtml(getString(R.string.HouseRulesLink))
        houseRulesLink.movementMethod = LinkMovementMethod.getInstance()

        val btnContinue = findViewById<Button>(R.id.btnContinueRules)
        btnContinue.setOnClickListener { v -> continueToLogin(v) }

        analytics = FirebaseAnalytics.getInstance(this)
        if(analytics != null){
            analytics!!.logEvent("HouseRules_Displayed", null)
        }
    }

    /**
     * Handles the continue button; the clicked view supplies the context for both the intent and
     * the toast.
     */
    private fun continueToLogin(view: View) {
        if(rulesAgreed.get()){
            val intent = Intent(view.context, uk.co.dalvebex.wild.LoginActivity::class.java)
            // NEW_TASK together with CLEAR_TASK clears the current task, so pressing back from
            // login does not return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if(analytics != null){
                analytics!!.logEvent("HouseRules_Agreed", null)
            }
            startActivity(intent)
        }
        else {
            ToastUtils.showShortToastFromView(view, getString(R.string.AgreeHouseRulesToast))
        }
    }
}

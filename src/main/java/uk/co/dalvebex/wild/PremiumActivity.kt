/*
 * Presents the premium subscription offer and starts a purchase. The monthly and yearly period
 * buttons hold the current choice in their LinearLayout isSelected flags; updatePeriodSelection
 * restyles a button and rewrites the description, then updateSubscribeButtons reads the monthly
 * flag to label the subscribe button, and the purchase path reads the same flag to pick the plan.
 * Tapping subscribe either starts a PlayBilling subscription and closes when a PurchaseCallback
 * reports completion, or, for a premium user, opens the Google Play subscriptions page. Analytics
 * events record launches and buy taps, split by the intent's source extra.
 */
package uk.co.dalvebex.wild

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.billing.PurchaseCallback

class PremiumActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any listener is attached, so the click handlers can use it directly.
     */
    private lateinit var _analytics: FirebaseAnalytics

    enum class PremiumPeriod {
        Monthly,
        Yearly
    }

    /**
     * Only the call with selected = true rewrites the description, so callers pair a true call for
     * one period with a false call for the other. E.g. tapping yearly: the monthly call deselects
     * and unbolds the monthly button, then the yearly call bolds its own and sets the description
     * from yearlyPriceOrDefault with PerYear.
     */
    fun updatePeriodSelection(btn: PremiumPeriod, selected: Boolean) {
        val periodul = if (btn == PremiumPeriod.Monthly) findViewById<LinearLayout>(ViewIds.btn_prem_one_month) else findViewById<LinearLayout>(ViewIds.btn_prem_one_year)
        val periodTitle = if (btn == PremiumPeriod.Monthly) findViewById<TextView>(ViewIds.btn_month_title) else findViewById<TextView>(ViewIds.btn_year_title)
        val periodPrice = if (btn == PremiumPeriod.Monthly) findViewById<TextView>(ViewIds.btn_month_price) else findViewById<TextView>(ViewIds.btn_year_price)

        periodul.isSelected = selected
        val typeface = if (selected) Typeface.BOLD else Typeface.NORMAL
        periodTitle.setTypeface(null, typeface)
        periodPrice.setTypeface(null, typeface)

        if (btn == PremiumPeriod.Monthly && selected) {
            val displayPrice = PlayBilling.monthlyPriceOrDefault
            val desc = getString(R.string.PremiumDescription, displayPrice, getString(R.string.PerMonth))
            findViewById<TextView>(ViewIds.tvPremiumDescription).text = desc
        } else if (btn == PremiumPeriod.Yearly && selected) {
            val displayPrice = PlayBilling.yearlyPriceOrDefault
            val desc = getString(R.string.PremiumDescription, displayPrice, getString(R.string.PerYear))
            findViewById<TextView>(ViewIds.tvPremiumDescription).text = desc
        }
        // Runs after isSelected has changed, so the subscribe label follows the latest selection;
        // after the second call of a pair it matches the final state.
        updateSubscribeButtons()
    }

    fun updateSubscribeButtons() {
        var currentStatus: SubscriptionState ?= null
        val currentSubStatus = UserProperties.subscriptionStatus.value

        if (currentSubStatus != null) {
            currentStatus = currentSubStatus
        }
        // Only premium, PAUSED or ON_HOLD take this branch; SUBSCRIPTION_IN_GRACE_PERIOD and a
        // null status fall through to the purchase labels.
        if (UserProperties.premium || (currentStatus == SubscriptionState.SUBSCRIPTION_PAUSED) || (currentStatus == SubscriptionState.SUBSCRIPTION_ON_HOLD)) {// Allow view manage subscription if the subscription is paused/hold
            findViewById<Button>(ViewIds.btnSubscribePremium).text = getString(R.string.ManageSubscription)
            val b3 = findViewById<Button>(ViewIds.btnDeclinePremium)
            b3.text = resources.getText(R.string.Cancel)
        } else {
            val monthSelected = findViewById<LinearLayout>(ViewIds.btn_prem_one_month).isSelected
            // Uses the raw price, not the OrDefault form: a non-empty price picks try_it_free, an
            // empty one sign_me_up.
            val trialed = if (monthSelected) PlayBilling.monthlyPrice else PlayBilling.yearlyPrice
            val tNCStringId = if (trialed != "") R.string.try_it_free else R.string.sign_me_up
            findViewById<Button>(ViewIds.btnSubscribePremium).text = resources.getText(tNCStringId)
            val b3 = findViewById<Button>(ViewIds.btnDeclinePremium)
            b3.text = resources.getText(R.string.no_thanks)
        }
    }

    /**
     * Fills both price labels from the OrDefault getters, the same ones updatePeriodSelection uses
     * for the description.
     */
    fun updatePrices() {
        findViewById<TextView>(ViewIds.btn_month_price).text = PlayBilling.monthlyPriceOrDefault
        findViewById<TextView>(ViewIds.btn_year_price).text = PlayBilling.yearlyPriceOrDefault
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        val premiumViewPager = findViewById<ViewPager>(ViewIds.premium_view_pager)
        val adapter = PremiumPagerAdapter()
        premiumViewPager.adapter = adapter
        val tabs = findViewById<TabLayout>(ViewIds.premiumTabs)
        tabs.setupWithViewPager(premiumViewPager)
        _analytics = FirebaseAnalytics.getInstance(MyApp.appContext)
        _analytics.logEvent("PremiumActivityLaunched", null)
        // Logs an extra launch event for four known sources; any other value, such as
        // SettingsPremiumBtn from the settings screen, logs only PremiumActivityLaunched.
        if (intent.hasExtra("source")) {
            when (intent.getStringExtra("source")) {
                "androidPremiumMenuBtn" -> _analytics.logEvent("a869b_PremiumActivityLaunched", null)
                "turnUpHeatBanner" -> _analytics.logEvent("a31c3_PremiumActivityLaunched", null)
                "promptUpgradeActivity" -> _analytics.logEvent("ab43d_PremiumActivityLaunched", null)
                "promptChatLimit" -> _analytics.logEvent("ayeb3_PremiumActivityLaunched", null)
                else -> {}
            }
        }

        // For a non-premium user a PurchaseCallback is registered before the purchase starts; on
        // completion it removes itself from PlayBilling.listeners and finishes this activity.
        findViewById<Button>(ViewIds.btnSubscribePremium).setOnClickListener {
            if (!UserProperties.premium){
                PlayBilling.listeners.add(object: PurchaseCallback {
                    override fun onComplete() {
                        PlayBilling.listeners.remove(this)
                        finish()
                    }
                })
                val bundle = Bundle()
                // The subscriptionPeriod parameter is Monthly when the monthly button is selected
                // and Yearly otherwise.
                bundle.putString("subscriptionPeriod", if (findViewById<LinearLayout>(ViewIds.btn_prem_one_month).isSelected) "Monthly" else "Yearly")
                _analytics.logEvent("androidBuyPremiumPressed", bundle)
                if (intent.hasExtra("source")) {
                    val source = intent.getStringExtra("source")
                    when (source) {
                        "androidPremiumMenuBtn" -> _analytics.logEvent("a869b_BuyPremiumPressed", null)
                        "turnUpHeatBanner" -> _analytics.logEvent("a31c3_BuyPremiumPressed", null)
                        "promptUpgradeActivity" -> _analytics.logEvent("ab43d_BuyPremiumPressed", null)
                        "promptChatLimit" -> _analytics.logEvent("ayeb3_BuyPremiumPressed", null)
                        else -> {}
                    }
                    val subscriptionPlan = if (findViewById<LinearLayout>(ViewIds.btn_prem_one_month).isSelected) SubscriptionPlan.Monthly else SubscriptionPlan.Yearly
                    // The source extra is forwarded to launchSubscription; without the extra an
                    // empty string is passed instead.
                    PlayBilling.launchSubscription(this, subscriptionPlan, source)
                } else {
                    PlayBilling.launchSubscription(this, if (findViewById<LinearLayout>(ViewIds.btn_prem_one_month).isSelected) SubscriptionPlan.Monthly else SubscriptionPlan.Yearly, "")
                }
            } else { // Premium already so open subscriptions on Google Play
                // A premium user gets the Play subscriptions page for the monthly or yearly SKU;
                // any plan other than Monthly resolves to yearly.
                val productId = if (UserProperties.subscriptionPlan == SubscriptionPlan.Monthly) PlayBilling.monthlySku else PlayBilling.yearlySku
                val uri: Uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku="+productId+"&package="+getApplicationContext().packageName)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        findViewById<Button>(ViewIds.btnDeclinePremium).setOnClickListener { finish() }

        // Sets labels before any period is chosen; the monthly selection below calls it again.
        updateSubscribeButtons()

        findViewById<LinearLayout>(ViewIds.btn_prem_one_month).setOnClickListener {
            updatePeriodSelection(PremiumPeriod.Monthly, true)
            updatePeriodSelection(PremiumPeriod.Yearly, false)
        }
        findViewById<LinearLayout>(ViewIds.btn_prem_one_year).setOnClickListener {
            updatePeriodSelection(PremiumPeriod.Monthly, false)
            updatePeriodSelection(PremiumPeriod.Yearly, true)
        }

        // Monthly starts selected; only its true call is made here, so the yearly button keeps
        // whatever state the layout gives it.
        updatePeriodSelection(PremiumPeriod.Monthly, true)

        this.updatePrices()
    }
}

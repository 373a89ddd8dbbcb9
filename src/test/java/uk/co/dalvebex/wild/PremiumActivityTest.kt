/*
 * Tests PremiumActivity as reached from PromptUpgradeActivity's upgrade button. setUp runs
 * PlayBilling on an emptied billing store and waits until both the monthly and yearly prices are
 * known. The subscribe test drives plan selection, a purchase flow left unpaid and one completed
 * through BillingClient.completeLastFlow, then checks that the screen closes and the order is
 * stored under purchases. Another test checks that the feature pager keeps no stray pages. The
 * last checks that a premium user gets a link to the store's subscription page instead of a
 * purchase. tearDown clears UserProperties.premium, which is process-wide.
 */
package uk.co.dalvebex.wild

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.ui.premium.PromptUpgradeActivity

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    private lateinit var uid: String

    @Before
    fun setUp() {
        uid = signIn()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        emptyBillingStore(host)
        PlayBilling.initialize(host)
        // The tests assert price text, so both prices must be loaded before any screen opens.
        settle { PlayBilling.monthlyPrice != null && PlayBilling.yearlyPrice != null }
    }

    @After
    fun tearDown() {
        UserProperties.premium = false
    }

    /** PromptUpgradeActivity's button, as the upgrade prompt leads to the premium screen. */
    private fun openFromUpgradePrompt(): PremiumActivity {
        val prompt = Robolectric.buildActivity(PromptUpgradeActivity::class.java).setup().get()
        prompt.findViewById<Button>(R.id.btnUpgrade).performClick()
        // The prompt closes as it starts PremiumActivity and tags the intent with the source
        // promptUpgradeActivity.
        assertTrue(prompt.isFinishing)
        val intent = shadowOf(prompt).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, intent.component!!.className)
        assertEquals("promptUpgradeActivity", intent.getStringExtra("source"))
        return Robolectric.buildActivity(PremiumActivity::class.java, intent).setup().get()
    }

    @Test
    fun subscribeToTheChosenPlan() {
        val premium = openFromUpgradePrompt()
        assertEquals(5, premium.findViewById<ViewPager>(R.id.premium_view_pager).adapter!!.count)
        assertTrue(premium.findViewById<android.view.View>(R.id.btn_prem_one_month).isSelected)
        // Both price labels show £4.99 here, so the description checks can only tell the plans
        // apart by PerMonth or PerYear.
        assertEquals("£4.99", premium.findViewById<TextView>(R.id.btn_month_price).text.toString())
        assertEquals("£4.99", premium.findViewById<TextView>(R.id.btn_year_price).text.toString())
        assertEquals(premium.getString(R.string.PremiumDescription, "£4.99", premium.getString(R.string.PerMonth)),
            premium.findViewById<TextView>(R.id.tvPremiumDescription).text.toString())

        premium.findViewById<android.view.View>(R.id.btn_prem_one_year).performClick()
        assertFalse(premium.findViewById<android.view.View>(R.id.btn_prem_one_month).isSelected)
        assertEquals(premium.getString(R.string.PremiumDescription, "£4.99", premium.getString(R.string.PerYear)),
            premium.findViewById<TextView>(R.id.tvPremiumDescription).text.toString())

        // Unpaid: the flow is answered "canceled" and the screen stays
        premium.findViewById<Button>(R.id.btnSubscribePremium).performClick()
        settle()
        assertFalse(premium.isFinishing)
        assertNull(readValue("purchases"))

        // Paid by the test: the yearly plan was bought; once acknowledged the screen closes and the
        // order is recorded for the back end
        premium.findViewById<Button>(R.id.btnSubscribePremium).performClick()
        // The year button was selected above, so the completed purchase must carry the yearly sku.
        val purchase = BillingClient.completeLastFlow(uid)
        assertEquals(PlayBilling.yearlySku, purchase.sku)
        assertTrue(settledTo { premium.isFinishing })
        // Realtime Database keys cannot contain ".", so the order id's dots become underscores; an
        // order id A.1 would be stored under A_1.
        val record = "purchases/android/SUB_orderIDs/" + purchase.orderId.replace(".", "_")
        assertTrue(settledTo { readValue(record) != null })
        val written = readValue(record) as Map<*, *>
        assertEquals(uid, written["userID"])
        assertEquals(PlayBilling.yearlySku, written["productSKU"])
        assertTrue(FirebaseAnalytics.getInstance(premium).loggedEvents.any { it.first == "ab43d_SubscriptionPurchaseAcknowledged" })
        // Premium is the back end's word (premiumUsers), not the purchase's
        assertFalse(UserProperties.premium)
    }

    @Test
    fun swipedFeaturePagesAreNotLeftBehind() {
        val pager = openFromUpgradePrompt().findViewById<ViewPager>(R.id.premium_view_pager)
        // ViewPager keeps one page on each side of the current one by default. Jumping between the
        // far ends without smooth scrolling checks that pages from earlier positions are removed,
        // leaving only pages 0 and 1 at page 0.
        for (page in listOf(4, 0, 4, 0)) {
            pager.setCurrentItem(page, false)
            settle()
        }
        // Page 0 and its neighbour, each once
        assertEquals(2, pager.childCount)
    }

    @Test
    fun premiumUserGetsManageSubscription() {
        // As the premiumUsers/<uid> listener of UserProperties sets it when the back end has a record
        UserProperties.premium = true
        val premium = openFromUpgradePrompt()
        val subscribe = premium.findViewById<Button>(R.id.btnSubscribePremium)
        assertEquals(premium.getString(R.string.ManageSubscription), subscribe.text.toString())
        // The click should open a VIEW intent on the store's subscription page rather than start
        // billing.
        subscribe.performClick()
        val view = shadowOf(premium).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://play.google.com/store/account/subscriptions?sku=${PlayBilling.monthlySku}&package=${premium.packageName}",
            view.data.toString())
        // No purchase flow was started
        settle()
        assertFalse(premium.isFinishing)
    }
}

/*
 * Tests the billing object against a store client and the database. Each test signs in afresh,
 * gets an empty store and clears any pending chat revive. It then either buys "earlier" with the
 * test's own client before starting the app, or starts billing and buys through it. The checks
 * cover prices, acknowledged subscriptions, consumed in-app purchases and transfer requests for
 * subscriptions bought on another account. They also cover order records under purchases/android,
 * which are skipped once the back end has marked an order processed.
 */
package uk.co.dalvebex.wild.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.dalvebex.wild.SubscriptionPlan
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.emptyBillingStore
import uk.co.dalvebex.wild.readValue
import uk.co.dalvebex.wild.settle
import uk.co.dalvebex.wild.settledTo
import uk.co.dalvebex.wild.signIn
import uk.co.dalvebex.wild.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /** The test's own client of the store: it stands for purchases made before the app started. */
    private lateinit var store: BillingClient

    private lateinit var uid: String

    @Before
    fun setUp() {
        // The signed-in user's id is the newID of transfer requests and the userID of order
        // records, and it is compared with the account that a purchase names.
        uid = signIn()
        store = emptyBillingStore(activity)
        // PlayBilling keeps a pending revive between tests, so each test starts with none.
        PlayBilling.clearPendingRevive()
    }

    /**
     * Buys sku with the test's client before the app runs. It waits for the product details,
     * launches a flow for them, completes the flow with account as the purchase's account (null
     * for the in-app product) and returns the purchase.
     */
    private fun buyEarlier(sku: String, type: String, account: String?): Purchase {
        var details: SkuDetails? = null
        store.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(type).build()) { _, list ->
            details = list!![0]
        }
        // querySkuDetailsAsync answers through a callback, so the flow is launched only once
        // details is set.
        settle { details != null }
        store.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        return BillingClient.completeLastFlow(account).also { settle() }
    }

    private fun owned(type: String) = store.queryPurchases(type).purchasesList

    @Test
    fun startUpLoadsPricesAndRestoresOwnedPurchases() {
        val sub = buyEarlier(PlayBilling.monthlySku, BillingClient.SkuType.SUBS, "otherAccount")
        buyEarlier("chatextension_v001", BillingClient.SkuType.INAPP, null)
        PlayBilling.prefs.edit().putString("PendingReviveChatID", "staleChat").commit()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(settledTo { readValue("purchases/android/subTransferRequests/$uid") != null })

        val request = readValue("purchases/android/subTransferRequests/$uid") as Map<*, *>
        // The token's dots become underscores, so a token "a.b" is stored as "a_b"; originalID is
        // the account the earlier purchase named.
        assertEquals(mapOf("originalID" to "otherAccount", "newID" to uid,
            "purchaseToken" to sub.purchaseToken.replace(".", "_")), request)
        assertEquals("£4.99", PlayBilling.monthlyPriceOrDefault)
        assertEquals("£0.99", PlayBilling.inAppPriceOrDefault)
        assertTrue(PlayBilling.hasInAppProducts())
        assertFalse(PlayBilling.hasPendingRevive())
        // The owned chat extension is consumed at start-up, while the subscription stays owned and
        // is only acknowledged.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty())
        assertTrue(owned(BillingClient.SkuType.SUBS).single().isAcknowledged)
        // The stale revive was cleared before the owned revival was handled: no chat is revived
        assertNull(readValue("purchases/android/OTP_orderIDs"))
    }

    @Test
    fun noTransferRequestForThisAccountOrAnAccountWithPremium() {
        // First case: the subscription names this same user, so it is acknowledged but no transfer
        // is requested.
        buyEarlier(PlayBilling.yearlySku, BillingClient.SkuType.SUBS, uid)
        PlayBilling.initialize(activity)
        assertTrue(settledTo { owned(BillingClient.SkuType.SUBS).single().isAcknowledged })
        settle()
        assertNull(readValue("purchases/android/subTransferRequests"))

        // Calling setUp again signs in a new user and gives a fresh empty store, so the second
        // case starts without the first case's subscription.
        setUp()
        // Second case: the database already records a premium sku for this user, so a subscription
        // from otherAccount is acknowledged without a transfer request.
        FirebaseDatabase.getInstance().getReference("premiumUsers/$uid/sku").setValue(PlayBilling.monthlySku)
        buyEarlier(PlayBilling.monthlySku, BillingClient.SkuType.SUBS, "otherAccount")
        PlayBilling.initialize(activity)
        assertTrue(settledTo { owned(BillingClient.SkuType.SUBS).single().isAcknowledged })
        settle()
        assertNull(readValue("purchases/android/subTransferRequests"))
    }

    @Test
    fun revivePurchaseWritesTheOrderOnlyWhenPaid() {
        PlayBilling.initialize(activity)
        assertTrue(settledTo { PlayBilling.hasInAppProducts() })
        var completed = 0
        val callback = object : PurchaseCallback { override fun onComplete() { completed++ } }
        // listeners belongs to the PlayBilling object, so the callback is removed in finally, even
        // when an assertion fails, to keep the count out of other tests.
        PlayBilling.listeners.add(callback)
        try {
            // Unpaid: the store answers "canceled"; the pending revive goes, nothing is written
            assertTrue(PlayBilling.launchInAppPurchase(activity, "chat1"))
            assertTrue(PlayBilling.hasPendingRevive())
            assertTrue(settledTo { !PlayBilling.hasPendingRevive() })
            settle()
            assertNull(readValue("purchases"))
            assertEquals(0, completed)

            // Paid by the test: consumed, then the order record names the chat and the buyer
            assertTrue(PlayBilling.launchInAppPurchase(activity, "chat1"))
            val purchase = BillingClient.completeLastFlow(null)
            val record = "purchases/android/OTP_orderIDs/" + purchase.orderId.replace(".", "_")
            assertTrue(settledTo { readValue(record) != null })
            val written = readValue(record) as Map<*, *>
            assertEquals("chat1", written["chatID"])
            assertEquals(uid, written["userID"])
            assertEquals("chatextension_v001", written["productSKU"])
            assertEquals(false, written["processed"])
            assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty())
            assertTrue(settledTo { !PlayBilling.hasPendingRevive() })
            assertEquals(1, completed)
            // premium stays what the back end says
            assertFalse(UserProperties.premium)
        } finally {
            PlayBilling.listeners.remove(callback)
        }
    }

    @Test
    fun anOrderTheBackEndHasProcessedIsNotWrittenAgain() {
        PlayBilling.initialize(activity)
        assertTrue(settledTo { PlayBilling.hasInAppProducts() })
        assertTrue(PlayBilling.launchInAppPurchase(activity, "chat2"))
        val purchase = BillingClient.completeLastFlow(null)
        val id = purchase.orderId.replace(".", "_")
        // The back end's processed flag is set right after the flow completes, before the test
        // waits. The purchase is still consumed, but no OTP record is written.
        FirebaseDatabase.getInstance().getReference("purchases/orderIDs/$id").setValue(true)
        assertTrue(settledTo { owned(BillingClient.SkuType.INAPP).isEmpty() })
        settle()
        assertNull(readValue("purchases/android/OTP_orderIDs/$id"))
    }

    @Test
    fun aSubscriptionTheBackEndHasProcessedIsNotWrittenAgain() {
        PlayBilling.initialize(activity)
        // The wait keeps the launch below from running until the monthly price has come from the
        // store.
        assertTrue(settledTo { PlayBilling.monthlyPrice != null })
        PlayBilling.launchSubscription(activity, SubscriptionPlan.Monthly, "androidPremiumMenuBtn")
        val id = BillingClient.completeLastFlow(uid).orderId.replace(".", "_")
        // As with in-app orders, a processed flag set here keeps the subscription acknowledged but
        // out of SUB_orderIDs.
        FirebaseDatabase.getInstance().getReference("purchases/orderIDs/$id").setValue(true)
        assertTrue(settledTo { owned(BillingClient.SkuType.SUBS).single().isAcknowledged })
        settle()
        assertNull(readValue("purchases/android/SUB_orderIDs/$id"))
    }
}

package uk.co.dalvebex.wild

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams

/** Settles (see LaunchTestSupport) until done holds; whether it does. */
fun settledTo(done: () -> Boolean): Boolean {
    settle(done)
    return done()
}

/**
 * The test's own client of the billing stand-in, whose owned purchases outlive a test: it empties
 * the store first.
 */
fun emptyBillingStore(context: Context): BillingClient {
    val store = BillingClient.newBuilder(context).setListener { _, _ -> }.build()
    store.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {}
        override fun onBillingServiceDisconnected() {}
    })
    settle { store.isReady }
    for (type in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
        store.queryPurchases(type).purchasesList.forEach {
            store.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) { _, _ -> }
        }
    }
    settle()
    return store
}

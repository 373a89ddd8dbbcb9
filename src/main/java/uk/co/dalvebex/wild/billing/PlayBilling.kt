package uk.co.dalvebex.wild.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.SubscriptionPlan
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.Messaging.awaitValue

/**
 * Contains all code referencing billing, if the user is making an IAP or subscribing, this is the
 * listener.
 */
object PlayBilling : PurchasesUpdatedListener {

    private lateinit var billingClient: BillingClient
    private lateinit var analytics: FirebaseAnalytics
    private var analyticsSource = ""
    /**
     * the preferences used by PlayBilling for its own purposes
     */
    val prefs: SharedPreferences =
        MyApp.appContext.getSharedPreferences("com.example.wild.preferences",
            Context.MODE_PRIVATE
        )
    /**
     * the key in PlayBilling.prefs where the pending revive chat ID is stored
     */
    private const val pendingReviveKey = "PendingReviveChatID"
    private const val inAppSku = "chatextension_v001"
    val monthlySku = "wild_sub_01"
    val yearlySku = "wild_sub_02"
    val inAppSkus = listOf(inAppSku)
    val subSkus = listOf(monthlySku, yearlySku)
    /**
     * The revival SKU maps to null until querySkuDetails fills it, and the price getters fall back
     * while it is null.
     */
    private val inAppDetails : HashMap<String, ProductInfo?> = hashMapOf(inAppSkus[0] to null)
    private val subDetails : HashMap<String, ProductInfo?> = hashMapOf(subSkus[0] to null)
    val listeners = ArrayList<PurchaseCallback>()

    /**
     * queries the product details once the billing Client is connected
     */
    private fun onBillingReady() {
        GlobalScope.launch {
            querySkuDetails()
        }
    }

    private fun cacheSkuDetails(details: SkuDetails, type: String) {
        val sku = details.sku
        // "inapp" selects the in-app cache, and any other type string goes to the subscription
        // cache.
        if (type == "inapp") {
            inAppDetails[sku] = ProductInfo(sku, details)
        } else {
            subDetails[sku] = ProductInfo(sku, details)
        }
    }

    fun initialize(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
        val builder = BillingClient.newBuilder(context)
        builder.setListener(this)
        builder.enablePendingPurchases()
        billingClient = builder.build()

        //wait for billing service to be ready
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an OK setup loads product details and processes owned purchases. Other
                // results leave the caches unfilled.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    onBillingReady()
                    processAlreadyOwned()
                    // Every successful setup clears any chat ID stored before this connection.
                    clearPendingRevive() //this just makes sure its not pending, it might not be anyways
                }
            }
        })
    }

    /**
     * checks whether there is a chat ID waiting to be revived or not
     * @return false if no chat ID is waiting to be revived, otherwise true
     */
    fun hasPendingRevive() : Boolean {
        return prefs.contains(pendingReviveKey)
    }

    /**
     * fetches details of all products available for purchase.
     *
     * gets called when the billing Client first connects, caches [details][SkuDetails] of all
     * in App products and subscriptions to the relevant hashMap
     *
     */
    private suspend fun querySkuDetails() {
        // Before initialize has run, this returns without querying.
        if (!::billingClient.isInitialized) {
            return
        }

        val skuDetailsParams = SkuDetailsParams.newBuilder()
        skuDetailsParams.setSkusList(inAppSkus).setType(BillingClient.SkuType.INAPP)
        // The query runs on the IO dispatcher. In-app details are cached before subscriptions are
        // queried.
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(skuDetailsParams.build())
        }
        "SKU details list size: ${skuDetailsResult.skuDetailsList?.size} debug: ${skuDetailsResult.billingResult.debugMessage}"

        // A null list leaves the cache unchanged.
        skuDetailsResult.skuDetailsList?.forEach { cacheSkuDetails(it, "inapp") }

        val subDetailsParams = SkuDetailsParams.newBuilder()
        subDetailsParams.setSkusList(subSkus).setType(BillingClient.SkuType.SUBS)

        val subDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(subDetailsParams.build())
        }
        "SKU details list size: ${subDetailsResult.skuDetailsList?.size} debug: ${subDetailsResult.billingResult.debugMessage}"

        subDetailsResult.skuDetailsList?.forEach { cacheSkuDetails(it, "subs") }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        GlobalScope.launch {
            // Any non-OK result or a null list takes this branch, and every path in it clears the
            // pending revive. ITEM_ALREADY_OWNED also reprocesses owned purchases, and listeners
            // are not notified.
            if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
                if (billingResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    clearPendingRevive()
                } else if (billingResult?.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    processAlreadyOwned()
                    clearPendingRevive()
                } else {
                    clearPendingRevive()
                }
                return@launch
            }
            for (purchase in purchases) {
                handlePurchase(purchase)
            }

            // Listeners run only after every purchase in the list has gone through handlePurchase.
            // A throwing callback is logged so the remaining ones still run.
            listeners.toList().forEach {callback ->
                try {
                    callback.onComplete()
                } catch (e: Exception) {
                    Log.e("PlayBilling", "error: ${e.message}")
                }
            }
        }
    }

    // fetches the price of in app chat revival if possible, and if not try and get good old default.
    val inAppPriceOrDefault: String get() {
        // Returns "?" until the revival details have loaded.
        return inAppDetails[inAppSkus[0]]?.price ?: "?"
    }
    /**
     * clears PlayBilling.pendingReviveKey in PlayBilling.prefs
     */
    fun clearPendingRevive() {
        with(prefs.edit()) {
            remove(pendingReviveKey)
            // commit() writes synchronously, so hasPendingRevive sees the removal as soon as this
            // returns.
            commit()
        }
    }

    /**
     * checks whether in app products are available to buy or not
     * @return true if there are in app products to restore a chat from. False otherwise.
     */
    fun hasInAppProducts(): Boolean {
        // False until the client is built and connected, and while the revival details are still
        // null.
        if (!::billingClient.isInitialized || !billingClient.isReady)
            return false
        return inAppDetails.values.lastOrNull() != null
    }

    /**
     * the following function launches an in app purchase (IAP) flow
     *
     * @param activity as an [Activity] that will be used for the billing flow
     * @param chatID the ID of the chat to be revived post purchase
     * @return false if an error occurred, true if IAP flow started successfully
     */
    fun launchInAppPurchase(activity: Activity, chatID: String) : Boolean {
        // Without initialize nothing is launched and no chat ID is stored.
        if (!::billingClient.isInitialized) {
            return false
        }
        val builder = BillingFlowParams.newBuilder()
        builder.setSkuDetails(inAppDetails[inAppSkus[0]]?.details)
        val flowParams = builder.build()
        val billingResult = billingClient.launchBillingFlow(activity, flowParams)

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("PlayBilling", "code: ${billingResult.responseCode} debugmsg: ${billingResult.debugMessage}")
            return false
        }

        // The chat ID is stored only after launchBillingFlow reports OK, so a failed launch leaves
        // nothing pending. handlePurchase reads it back when the revival purchase is consumed.
        with(prefs.edit()) {
            putString(pendingReviveKey, chatID)
            commit()
        }
        return true
    }

    /**
     * the following function launches a subscription purchase flow
     *
     * @param activity as an [Activity] that will be used for the billing flow
     * @param duration as [SubscriptionPlan] the length of the sub
     * @param source the source tag used for the acknowledgement analytics event
     */
    fun launchSubscription(activity: Activity, duration: SubscriptionPlan, source: String) {
        if (!::billingClient.isInitialized) {
            return
        }
        // analyticsSource keeps its value until the next launch, so every later acknowledgement,
        // including ones from processAlreadyOwned, is tagged with the most recent source.
        analyticsSource = source
        // Any plan other than Monthly buys the yearly SKU.
        val sku = if (duration == SubscriptionPlan.Monthly) monthlySku else yearlySku
        val builder = BillingFlowParams.newBuilder()
        builder.setSkuDetails(subDetails[sku]?.details)
        val flowParams = builder.build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    val yearlyPrice: String? get() {
        return subDetails[yearlySku]?.details?.price
    }

    val monthlyPrice: String? get() {
        return subDetails[monthlySku]?.details?.price
    }


    val monthlyPriceOrDefault: String get() {
        return subDetails[monthlySku]?.price ?: "?"
    }

    val yearlyPriceOrDefault: String get() {
        return subDetails[yearlySku]?.price ?: "?"
    }

    /**
     * consumes owned in app purchases and acknowledges owned subscriptions
     */
    private fun processAlreadyOwned() {
        if (!::billingClient.isInitialized) {
            return
        }
        GlobalScope.launch {
            // Polls every 5 seconds until the client reports ready, before any queryPurchases
            // call.
            while (!billingClient.isReady) {
                delay(5000) //wait till billing service is ready before querying
            }
            val purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            if (purchases.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                // Each owned in-app purchase is consumed and then passed to handlePurchase. An
                // exception there is logged and the loop moves on to the next purchase.
                purchases.purchasesList.forEach { purchase ->
                    val consume = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.consumePurchase(consume)
                    try {
                        handlePurchase(purchase)
                    } catch (e: Exception) {
                        Log.e("PlayBilling", "Error trying to deal with already owned: ${e.message}")
                    }
                }
            }

            //acknowledge subs and make sure they're setup properly
            val subPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            // A failed subscription query stops here, after the in-app purchases above have
            // already been handled.
            if (subPurchases.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                return@launch
            }

            subPurchases.purchasesList.forEach { purchase ->
                try {
                    if (!purchase.isAcknowledged) {
                        val acknowledge =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        billingClient.acknowledgePurchase(acknowledge)
                    }

                    //check if there's a subscription holdup
                    val existingId = purchase.accountIdentifiers?.obfuscatedAccountId
                    // A transfer is considered only when the subscription carries an account ID
                    // that differs from the current user's ID.
                    if (existingId != "" && existingId != UserProperties.GetUserID()) {
                        //owned by another account, check if this one has premium from elsewhere
                        val premiumUser = FirebaseDatabase.getInstance().reference
                            .child("premiumUsers")
                            .child(UserProperties.GetUserID()).awaitValue()

                        // A transfer request is written only when the current user has no
                        // premiumUsers entry. It is stored under the current user ID, so a later
                        // request replaces an earlier one.
                        if (!premiumUser.exists()) {
                            //transfer the subscription here
                            val request = SubscriptionTransferRequest(
                                existingId as String,
                                UserProperties.GetUserID(),
                                purchase.purchaseToken.replace(".", "_"))

                            FirebaseDatabase.getInstance().reference
                                .child("purchases")
                                .child("android")
                                .child("subTransferRequests")
                                .child(UserProperties.GetUserID())
                                .setValue(request)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("PlayBilling", "Something went wrong acknowledging sub: ${e.message}")
                }
            }
        }
    }

    /**
     * consumes in app purchases and acknowledges subscriptions, then hands them on to
     * [PurchaseProcessing]
     *
     * @param purchase needs to be a [Purchase] object
     */
    private suspend fun handlePurchase(purchase: Purchase) {

        // In-app SKUs are consumed so they can be bought again. Every other SKU is treated as a
        // subscription and acknowledged.
        if (inAppSkus.contains(purchase.sku)) {
            consumePurchase(purchase, billingClient) {
                analytics.logEvent("androidChatRevivalAcknowledged", null)
                GlobalScope.launch {
                    val purchaseProcessing = PurchaseProcessing()
                    if (purchase.sku == inAppSkus[0]) {
                        // The pending chat ID is read when consumption completes. It is null if
                        // none is stored.
                        purchaseProcessing.ReviveChat(purchase, prefs.getString(pendingReviveKey, null))
                    }
                }
            }
        } else {
            acknowledgePurchase(purchase, billingClient) {
                val bundle = Bundle()
                bundle.putString("purchaseSKU", purchase.sku)
                analytics.logEvent("androidSubscriptionPurchaseAcknowledged", bundle)
                // Source-specific events are logged only for the four sources PremiumActivity
                // passes on (tagged as its own events are). Any other value logs only the generic event.
                when(analyticsSource) {
                    "turnUpHeatBanner" -> analytics.logEvent("a31c3_SubscriptionPurchaseAcknowledged", bundle)
                    "androidPremiumMenuBtn" -> analytics.logEvent("a869b_SubscriptionPurchaseAcknowledged", bundle)
                    "promptUpgradeActivity" -> analytics.logEvent("ab43d_SubscriptionPurchaseAcknowledged", bundle)
                    "promptChatLimit" -> analytics.logEvent("ayeb3_SubscriptionPurchaseAcknowledged", bundle)
                }

                GlobalScope.launch {
                    val purchaseProcessing = PurchaseProcessing()
                    // Both subscription SKUs are validated the same way. A SKU outside subSkus is
                    // acknowledged but never validated.
                    if (purchase.sku == subSkus[0] ) { //monthly sku
                        purchaseProcessing.validatePurchase(purchase)
                    } else if (purchase.sku == subSkus[1]) { //yearly sku
                        purchaseProcessing.validatePurchase(purchase)
                    }

                }
            }
        }
    }
}

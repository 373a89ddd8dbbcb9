/*
 * Finishes Play Billing purchases either by acknowledging them or by consuming them. Each public
 * entry point delegates to a private helper, which builds params from the purchase token and calls
 * BillingClient asynchronously. The listener is then invoked from the billing response.
 * Acknowledging calls it only on success, while consuming calls it whatever the outcome.
 */
package uk.co.dalvebex.wild.billing

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import uk.co.dalvebex.wild.UserProperties

        fun acknowledgePurchase(
            purchase: Purchase,
            billingClient: BillingClient,
            listener: () -> Unit) {
            acknowledge(purchase,billingClient, listener)
        }

        fun consumePurchase(
            purchase: Purchase,
            billingClient: BillingClient,
            listener: () -> Unit
        ) {
            consume(purchase,billingClient, listener)
        }

        private fun acknowledge(
            purchase: Purchase,
            billingClient: BillingClient,
            listener: () -> Unit
        ) {
            // The current user ID is attached as the developer payload alongside the token.
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .setDeveloperPayload(UserProperties.GetUserID())
                .build()
            billingClient.acknowledgePurchase(
                params,

                object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                        // On any non-OK code the failure is only logged and the listener is never
                        // called, so a caller waiting on it gets no signal.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            listener()
                        } else {
                            Log.e("PlayBilling", "Acknowledge failed: " + billingResult.debugMessage)
                        }
                    }

                }

            )
        }
        private fun consume(
            purchase: Purchase,
            billingClient: BillingClient,
            listener: () -> Unit
        ) {
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.consumeAsync(
                params,
                object : ConsumeResponseListener {
                    // The listener runs regardless of billingResult, including failures and a null
                    // result.
                    override fun onConsumeResponse(billingResult: BillingResult?, purchaseToken: String?) {
                        listener()
                    }
                })
        }

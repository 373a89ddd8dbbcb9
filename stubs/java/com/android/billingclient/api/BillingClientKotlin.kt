// Stand-in for Google Play Billing's Kotlin extensions (billing-ktx): not Google's library.
// Each suspend call waits for the matching asynchronous call's answer.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = suspendCoroutine { c ->
    querySkuDetailsAsync(params) { result, list -> c.resume(SkuDetailsResult(result, list)) }
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult = suspendCoroutine { c ->
    consumeAsync(params) { result, token -> c.resume(ConsumeResult(result, token)) }
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = suspendCoroutine { c ->
    acknowledgePurchase(params) { result -> c.resume(result) }
}

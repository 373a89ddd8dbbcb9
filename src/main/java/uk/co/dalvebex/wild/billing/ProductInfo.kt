package uk.co.dalvebex.wild.billing

import com.android.billingclient.api.SkuDetails

/**
 * Wraps one billing SkuDetails entry and exposes its formatted price string.
 */
class ProductInfo(id : String, val details: SkuDetails) {
    val price =  this.details.price

    init {
        this.details.originalJson
    }

}

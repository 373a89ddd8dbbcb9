package uk.co.dalvebex.wild.billing

import org.joda.time.DateTime

/**
 * Stored record per order: time, user, product and chat, with processed starting false.
 */
data class RawAndroidPurchaseID(val time: DateTime, val userID: String, val productSKU:  String, val chatID: String   , val processed: Boolean = false) {
}

package uk.co.dalvebex.wild.billing

/**
 * Immutable value holding an original ID, a new ID and a purchase token.
 */
data class SubscriptionTransferRequest(val OriginalID: String, val NewID: String, val PurchaseToken: String) {
}

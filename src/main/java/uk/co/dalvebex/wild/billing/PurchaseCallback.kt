package uk.co.dalvebex.wild.billing

/**
 * Callback interface with one no-argument completion method.
 */
interface PurchaseCallback {
    fun onComplete()
}

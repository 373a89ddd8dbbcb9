package uk.co.dalvebex.wild.billing

/**
 * Told when the order ID of a chat revival has been written: the revival is then no longer
 * pending, so another one may be bought.
 */
internal object CompletionNotifier {
    fun notifyCompletion() {
        PlayBilling.clearPendingRevive()
    }
}

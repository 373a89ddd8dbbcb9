package uk.co.dalvebex.wild.billing

import android.util.Log

/**
 * Told by DatabaseWriteListener when the write of a purchase record has completed. That record is
 * the order ID of a chat revival, so the revival is no longer pending and another may be bought.
 */
internal object CompletionNotifier {
    fun notifyCompletion() {
        Log.i("PlayBilling", "Purchase record write completed")
        PlayBilling.clearPendingRevive()
    }
}

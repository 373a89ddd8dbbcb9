package uk.co.dalvebex.wild.billing

import android.util.Log

/**
 * Told by DatabaseWriteListener when the write of a purchase record has completed.
 */
internal object CompletionNotifier {
    fun notifyCompletion() {
        Log.i("PlayBilling", "Purchase record write completed")
    }
}

/*
 * Shared listener that reports every finished write to CompletionNotifier, whether it succeeded or
 * failed.
 */
package uk.co.dalvebex.wild.billing

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object DatabaseWriteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        CompletionNotifier.notifyCompletion()
    }
}

package uk.co.dalvebex.wild.Messaging

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore

object ExtendChatCallback: OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        // When isSuccessful is false, logs the exception and resets the last revival request to five minutes before
        // now, replacing the time extendChat stored.
        if (!task.isSuccessful) {
            Log.e("PremiumFeatures", "Couldn't extend chat: " + task.exception)
            PreferenceStore.setLastPremiumChatRevivalRequested(DateTime.now().minusMinutes(5))
        }
    }
}

package uk.co.dalvebex.wild.Messaging

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore

object ExtendChatCallback: OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        // When u() is false, logs p() and resets the last revival request to five minutes before
        // now, replacing the time extendChat stored.
        if (!task.u()) {
            Log.e("PremiumFeatures", "Couldn't extend chat: " + task.p())
            PreferenceStore.setLastPremiumChatRevivalRequested(DateTime.now().minusMinutes(5))
        }
    }
}

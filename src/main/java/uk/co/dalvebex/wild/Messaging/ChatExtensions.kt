/*
 * Two chat helpers. The first lengthens a running session when its remaining time is shorter than
 * the configured duration. The second records a premium chat-extension request by pushing a
 * timestamped entry to the database and storing the request time in local preferences, which
 * ExtendChatCallback moves back if the push fails.
 */
package uk.co.dalvebex.wild.Messaging

import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import org.joda.time.DateTime
import org.joda.time.Duration
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.Session
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore

object ChatExtensions {
    fun scheduleSessionExpiry(context: Context, session:Session) {
        val duration = Settings().durationMins * 60 * 1000;
        val remaining: Long = session.remainingMillis
        // Only a session with at least one millisecond left is extended. For example, a 30-minute
        // setting (1,800,000 ms) with 60,000 ms remaining calls extendSession with the full
        // 1,800,000 ms.
        if (duration > remaining && 1 <= remaining) {
            session.extendSession(context, Duration(duration.toLong()))
        }
    }
    fun extendChat(chatID: String) {
        val uniqueUserId: String = UserProperties.GetUserID()
        // Seconds since the epoch, not milliseconds.
        val timestampForExtension: Long =
            DateTime.now().getMillis() / 1000
        val premiumChatExtension =
            PremiumChatExtension(uniqueUserId, chatID, timestampForExtension)
        // Stored before the write starts, so ExtendChatCallback can overwrite it when the push
        // completes unsuccessfully.
        PreferenceStore.setLastPremiumChatRevivalRequested(DateTime.now())

        // push creates a new unique child, so each call adds a separate entry rather than
        // replacing an earlier one.
        FirebaseDatabase.getInstance().reference.child("premiumChatExtensions").push()
            .setValue(premiumChatExtension).addOnCompleteListener(ExtendChatCallback);
    }
}

/*
 * Stores a chat's end time, now plus the configured duration, under
 * chats/<chatID>/scheduledEndTime and returns that same value.
 */
package uk.co.dalvebex.wild.firebase

import com.google.firebase.database.FirebaseDatabase
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.Settings

fun scheduleChatEnd (chatID: String): Long {

    val settings = Settings()

    // Integer division truncates to whole epoch seconds, so 90999 ms becomes 90.
    val endTime = DateTime.now().plusMinutes(settings.chatDurationMins).millis / 1000

    // write the value to firebase
    val database = FirebaseDatabase.getInstance()
    val scheduledEndRef = database.getReference().child("chats").child(chatID).child("scheduledEndTime")
    scheduledEndRef.setValue(endTime)

    return endTime
}

/*
 * Holds one chat between an initiator and a recipient, with helpers for the time left, whether it
 * is active, and whether the current user has unread messages.
 */
package uk.co.dalvebex.wild.firebase

import org.joda.time.DateTime
import uk.co.dalvebex.wild.UserProperties

data class RawChat(
    val initiatorReadStatus: ReadStatus = ReadStatus.unread,
    val initiatorSessionID: String = "",
    val initiatorUserID: String = "",
    val recipientReadStatus: ReadStatus = ReadStatus.unread,
    val recipientSessionID: String = "",
    val recipientUserID: String = "",
    val status: String = "",
    val chatStartTime: Long = 0,
    val scheduledEndTime: Long = 0)
{
    fun RemainingMillis(): Long {
        // scheduledEndTime is read as epoch seconds, and the result goes negative once the end has
        // passed.
        return DateTime(scheduledEndTime * 1000).millis - DateTime.now().millis
    }

    fun Unread(): Boolean {
        // if the userId matches the recipient, return whether recipientReadStatus is unread. otherwise return status of initiatorReadStatus
        return if (UserProperties.GetUserID() == recipientUserID)  {
            recipientReadStatus == ReadStatus.unread
        }
        else    {
            initiatorReadStatus == ReadStatus.unread
        }
    }

    fun chatTime() = DateTime(chatStartTime)
    /**
     * A millisecond value multiplied by 1000 lands far past year 3000, so in that case the raw
     * value is read as milliseconds instead of seconds.
     */
    fun isActive() = (DateTime(scheduledEndTime * 1000).let { if (it.year > 3000) DateTime(scheduledEndTime) else it }).isAfterNow
}

/*
 * Adapts a MessageItem into a ChatKit message for the chat list. The user name carries the message
 * preview and the text carries a countdown to the chat's scheduled end. Both depend on
 * getRemainingSeconds, which reads the end time from the wrapped MessageItem's current chat, so a
 * later MessageItem.updateChat changes what this item shows. Id and creation date pass straight
 * through from the wrapped message.
 */
package uk.co.dalvebex.wild.ui.main

import java.util.Date

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import kotlin.math.floor
import org.joda.time.DateTime
import org.joda.time.Seconds

import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ui.login.MainViewModel

class ChatListItem(val _message: MessageItem, _chatID: String) : IMessage {

    override fun getUser(): IUser {
        return object : IUser {
            override fun getName(): String {
                // While time remains, the name is the message text, or the Picture string when the
                // message has an image URL. Once the countdown reaches zero, it is the Expired
                // string.
                return if (getRemainingSeconds() != 0) {
                    if (_message.imageUrl == null) _message.text else MyApp.appContext
                        .getString(R.string.Picture)
                } else {
                    MyApp.appContext.getString(R.string.Expired)
                }
            }

            override fun getAvatar(): String = _message.user.avatar

            override fun getId(): String = _message.user.id
        }
    }

    private fun getRemainingSeconds(): Int {
        val chat = _message.chat

        // End times that land before 2000 are taken to be in seconds and scaled to milliseconds
        val isInSeconds = DateTime(chat.scheduledEndTime).year < 2000
        val multiplier = if (isInSeconds) 1000 else 1
        return try {
            val seconds =
                Seconds.secondsBetween(
                    DateTime.now(),
                    DateTime(chat.scheduledEndTime * multiplier)
                )
            // A negative duration means the end time has passed, and it is clamped to zero, which
            // the name and text treat as expired.
            seconds.seconds.let { if (it < 0) 0 else it }
        } catch (ex: Exception) {
            // If the time computation throws, 5 is returned, which is nonzero, so the item still
            // shows its preview instead of Expired.
            5
        }
    }

    override fun getCreatedAt(): Date = _message.createdAt

    override fun getId(): String = _message.id

    override fun getText(): String {
        val totalSeconds = getRemainingSeconds()

        // Integer division already truncates and totalSeconds is never negative, so floor changes
        // nothing. For example, 125 s gives 0 h, 2 min and 5 s, while 3725 s gives 1 h and 62 - 60
        // = 2 min.
        val hours = floor((totalSeconds / 3600).toDouble()).toInt()
        val minutes = floor((totalSeconds / 60).toDouble()).toInt() - hours * 60
        val seconds = totalSeconds - minutes * 60

        if (totalSeconds <= 0) {
            synchronized(MainViewModel.CurrentInstance().chat) {
            }
        }
        // With at least an hour left, hours and minutes are shown. Otherwise minutes and seconds
        // are shown.
        return if (hours > 0) {
            MyApp.appContext.getString(
                R.string.HoursMinutesRemaining,
                hours.toString(),
                minutes.toString()
            )
        } else {
            MyApp.appContext.getString(
                R.string.MinutesSecsRemaining,
                minutes.toString(),
                seconds.toString()
            )
        }
    }
}

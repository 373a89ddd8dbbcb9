/*
 * Wraps an incoming push message, exposing its recipient, notification, sender and chat IDs from
 * the data payload, and checks the sender against the current blocked users.
 */
package uk.co.dalvebex.wild.Messaging

import com.google.firebase.messaging.RemoteMessage
import uk.co.dalvebex.wild.ui.login.MainViewModel

data class MessageDetails(val remoteMessage: RemoteMessage) {
    val recipientId : String?
    val notification: RemoteMessage.Notification?
    private val data: Map<String, String>

    init {
        remoteMessage.from
        data = remoteMessage.data
        recipientId = remoteMessage.data["recipientUserID"]
        notification = remoteMessage.notification
    }
    /**
     * A missing key gives an empty string instead of null.
     */
    fun getSenderId(): String {
        return data["senderID"] ?: ""
    }
    fun getChatId(): String {
        return data["chatID"] ?: ""
    }
    fun isFromOpenChat(): Boolean {
        // A message without a chat ID never counts.
        if(getChatId() == "") {
            return false;
        }
        // True only when a current MainViewModel exists, its blocked-users map is loaded and that
        // map contains the sender ID; a null anywhere along the chain gives false.
        return MainViewModel.CurrentInstance()
            ?.blockedUsersStore
            ?.blockedUsers
            ?.value?.containsKey(getSenderId()) == true;
    }
}

/*
 * Wraps a raw message and a snapshot of its chat as a ChatKit image-capable message.
 * createListItem wraps it again for the chat list. The chat can be replaced through updateChat,
 * and both getUser and any list items created from this object read the current value. The sender
 * is resolved through UserSession.getOrCreate, using a session id picked by whether the sender
 * started the chat.
 */
package uk.co.dalvebex.wild.ui.main

import java.util.Date

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import com.stfalcon.chatkit.commons.models.MessageContentType
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.ui.main.FirebaseChat.RawMessage

class MessageItem(
    private val messageID: String,
    val message: RawMessage,
    private val chatID: String,
    chatSnapshot: RawChat
) : IMessage, MessageContentType.Image {

    var chat: RawChat
        private set

    init {
        chat = chatSnapshot

        if (message.senderID.isNotEmpty() && message.recipientID.isEmpty()) {
        }
    }

    private val currentChat: RawChat
        get() = this@MessageItem.chat

    /**
     * The list item keeps a reference to this object, so later updateChat calls reach it too.
     */
    fun createListItem(): IMessage {
        return ChatListItem(this, chatID)
    }

    fun updateChat(chatObj: RawChat) {
        chat = chatObj
    }

    override fun getId(): String = messageID

    /**
     * A null content yields "??".
     */
    override fun getText(): String = message.content ?: "??"

    override fun getUser(): IUser {
        val chat = currentChat
        // A sender equal to the initiator gets the initiator's session. Any other sender,
        // including an empty id, gets the recipient's session.
        val sessionID = if (message.senderID == currentChat.initiatorUserID)
            chat.initiatorSessionID
        else
            chat.recipientSessionID

        return UserSession.getOrCreate(
            message.senderID,
            message.senderName,
            sessionID
        )
    }

    override fun getImageUrl(): String? = message.url

    /**
     * When created is missing, the current time is used, so repeated calls can return different
     * dates.
     */
    override fun getCreatedAt(): Date = message.created?.toDate() ?: Date()
}

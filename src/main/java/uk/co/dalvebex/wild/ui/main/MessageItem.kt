package uk.co.dalvebex.wild.ui.main

import java.util.Date

import d.e.a.h.d.b_2
import d.e.a.h.d.c_2
import d.e.a.h.d.d_2
import uk.co.dalvebex.wild.firebase.RawChat

class MessageItem(
    private val MessageID: String,
    val message: FirebaseChat.RawMessage,
    private val chatID: String,
    _chatobjSnapshot: RawChat
) : b_2, d_2 {

    /**
     * Replaced through updateChat, so session lookups use the latest snapshot.
     */
    var chat: RawChat
        private set

    init {
        chat = _chatobjSnapshot

        if (message.senderID.isNotEmpty() && message.recipientID.isEmpty()) {
        }
    }

    private val currentChat: RawChat
        get() = this@MessageItem.chat

    fun createListItem(): b_2 {
        return ChatListItem(this, chatID)
    }

    fun updateChat(chatObj: RawChat) {
        chat = chatObj
    }

    override fun g(): String = MessageID

    /**
     * Null content shows as "??".
     */
    override fun r0(): String = message.content ?: "??"

    override fun G(): c_2 {
        val chat = currentChat
        // Only the initiator gets the initiator session; any other sender maps to the recipient
        // session.
        val sessionID = if (message.senderID == currentChat.initiatorUserID)
            chat.initiatorSessionID
        else
            chat.recipientSessionID

        val result = UserSession.create(
            message.senderID,
            message.senderName,
            sessionID
        )
        val test = "Message Sender ID: " + message.senderID

        return result
    }

    override fun a(): String? = message.url

    /**
     * Without a created time the current time is returned, so the value changes between calls.
     */
    override fun b(): Date = message.created?.toDate() ?: Date()
}

package uk.co.dalvebex.wild.ui.main

import com.stfalcon.chatkit.commons.models.IDialog
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.ui.main.FirebaseChat.ChatIO

/**
 * One row of the chat list: the chat with the other party. Its last message is the list item of
 * the newest message ChatIO holds for the chat, unless one was set; setting null goes back to it.
 */
class ChatDialog(val chatObj: RawChat, val chatId: String, private val chatIO: ChatIO) : IDialog<IMessage> {
    private var lastMessage: IMessage? = null

    private val otherUser: IUser
        get() = if (chatObj.initiatorUserID == UserProperties.GetUserID())
            UserSession.getOrCreate(chatObj.recipientUserID, "", chatObj.recipientSessionID)
        else
            UserSession.getOrCreate(chatObj.initiatorUserID, "", chatObj.initiatorSessionID)

    override fun getId(): String = chatId

    override fun getDialogPhoto(): String? = otherUser.avatar

    // The list item's user name is its preview: the text, "Picture" or "Expired".
    override fun getDialogName(): String = getLastMessage()?.user?.name ?: ""

    override fun getUsers(): List<IUser> = listOf(otherUser)

    override fun getLastMessage(): IMessage? =
        lastMessage ?: chatIO.messagesLiveData.value?.get(chatId)?.lastOrNull()?.createListItem()

    override fun setLastMessage(message: IMessage?) {
        lastMessage = message
    }

    override fun getUnreadCount(): Int = if (chatObj.Unread()) 1 else 0
}

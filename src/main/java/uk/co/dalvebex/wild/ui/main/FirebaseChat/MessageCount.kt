/*
 * Counts the messages stored under one chat ID in the ChatIO's live-data map, returning 0 when the
 * map is unset or the ID is absent.
 */
package uk.co.dalvebex.wild.ui.main.FirebaseChat

import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.CopyOnWriteArrayList
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.ui.main.MessageItem

fun RawChat.MessageCount(id: String, chat: ChatIO): Int {
    val chatEntry: ConcurrentNavigableMap<String, CopyOnWriteArrayList<MessageItem>>
        = chat.messagesLiveData.value ?: return 0
    return chatEntry[id]?.toTypedArray()?.size ?: 0
}

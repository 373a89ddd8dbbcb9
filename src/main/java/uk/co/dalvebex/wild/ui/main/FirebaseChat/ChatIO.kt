/*
 * Tracks the signed-in user's chats in Firebase and publishes them as LiveData maps for the UI. A
 * child listener on users/<me>/chat yields chat IDs. Each ID gets two Realtime Database listeners
 * on chats/<id>: a value listener that loads and vets the chat object until it is in
 * chatsLiveData, and a child listener that patches start time, end time and status into the stored
 * copy. A chat that passes the checks gets a Firestore snapshot listener on its thread, whose
 * changes run on the executor and land in messagesLiveData and the registered
 * ChatMessageListeners. Outgoing calls create chats, send messages and write read statuses back.
 */
package uk.co.dalvebex.wild.ui.main.FirebaseChat

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.awaitValue
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags
import uk.co.dalvebex.wild.Messaging.userstate.NaughtyListDetails
import uk.co.dalvebex.wild.Messaging.userstate.NaughtyListFilter
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.firebase.ReadStatus
import uk.co.dalvebex.wild.ui.ChatActivity
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.ui.main.MessageItem
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Building an instance at once reads UserProperties.GetUserID(), attaches the chat-ID listener and
 * requests the push token; the parent's launch scope runs each chat's processing.
 */
class ChatIO(_parent: MainViewModel) {
    /**
     * Called for each saved thread message; saveMessage calls it after addMessage even when
     * addMessage dropped the message as a duplicate ID.
     */
    interface ChatMessageListener {
        fun onNewMessage(chatID: String, chat: RawChat, message: RawMessage)
    }

    val parent: MainViewModel = _parent
    /**
     * First vetted copy of each chat, keyed by chat ID; cacheChat never replaces an entry, so
     * later time or status changes do not reach it, and getChatStartTimesAfter reads only these
     * copies.
     */
    private val chatCache = HashMap<String, RawChat>()
    val hasChats = MutableLiveData<Boolean>()
    /**
     * Copy-on-write because notifyListeners iterates on the executor thread while addListener and
     * removeListener may run on others.
     */
    private val listeners = CopyOnWriteArrayList<ChatMessageListener>()
    /**
     * At most one Firestore thread registration per chat ID; removeChat and the blocked-user
     * observer look it up here to detach it.
     */
    private val firestoreListeners = HashMap<String, ListenerRegistration>()
    /**
     * The value and child listeners on chats/<chatId>, kept so detachChatNode can remove both.
     */
    private val chatNodeListeners = ConcurrentHashMap<String, Pair<ValueEventListener, ChildEventListener>>()
    private val maxThreads = 32
    private val coreThreads = 1
    /**
     * With an unbounded LinkedBlockingQueue, tasks wait in the queue once all core threads are
     * busy, so the pool stays at coreThreads: one thread, which takes the snapshots in the order
     * they came. The 12000 ms keep-alive applies only to threads above the core count.
     */
    val executor: ExecutorService = ThreadPoolExecutor(coreThreads, maxThreads, 12000, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    /**
     * Chat ID to chat, in sorted key order once init installs a ConcurrentSkipListMap; callers
     * mutate the map in place and then post the same instance to wake observers.
     */
    val chatsLiveData: MutableLiveData<ConcurrentNavigableMap<String, RawChat>>? = MutableLiveData<ConcurrentNavigableMap<String, RawChat>>()
    /**
     * Chat ID to that chat's MessageItems in arrival order, mutated in place and reposted like
     * chatsLiveData.
     */
    val messagesLiveData = MutableLiveData<ConcurrentNavigableMap<String, CopyOnWriteArrayList<MessageItem>>>()
    private val tag = "ChatIO"
    var currentChatId: String? = null

    // True when at least one chat has messages
    private val chatsObserver = Observer<ConcurrentNavigableMap<String, RawChat>> { map ->

        hasChats.postValue(
            map.count { (k, v) ->
                v.MessageCount(
                    k,
                    this
                ) > 0
            } > 0
        )
    }

    /**
     * The maps are set with setValue before any listener is attached, because every callback
     * dereferences their values with !!; setValue also means construction must happen on the main
     * thread.
     */
    init {

        chatsLiveData!!.value = ConcurrentSkipListMap()
        messagesLiveData.value = ConcurrentSkipListMap()
        setChatListener()
        fetchPushToken()

    }

    /**
     * Builds a RawMessage by reflection: every declared field whose name is a key in the document
     * data gets that value, and the rest keep the defaults of RawMessage().
     */
    private fun messageFromDocument(doc: QueryDocumentSnapshot): RawMessage {

        val newMessage = RawMessage()
        for (field in RawMessage::class.java.declaredFields) {
            if (doc.data.containsKey(field.name)) {
                try {
                    // Kotlin properties are backed by private fields, so access must be opened
                    // before set.
                    field.isAccessible = true
                    field.set(newMessage, doc.data[field.name])

                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }

            }
        }

        return newMessage

    }

    /**
     * Each child under users/<me>/chat holds a chat ID as its value, as written by storeChatId
     * through push().
     */
    private fun setChatListener() {
        // Get the DatabaseReference for the chat
        val ref = FirebaseDatabase.getInstance().getReference("users/${UserProperties.GetUserID()}").child("chat")

        ref.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                // onChildAdded fires once for every existing child when the listener attaches and
                // again for each new one; processIncomingChatID is suspend, so it runs in a
                // coroutine.
                GlobalScope.launch {
                    processIncomingChatID(dataSnapshot)
                }

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The chat ID is the removed child's value, not its key.
                val chatId = dataSnapshot.value
                if (chatId !is String) return

                removeChat(chatId)
            }
        })

    }

    /**
     * Attaches the value and child listeners on chats/<chatId> and records them for
     * detachChatNode.
     */
    private suspend fun processIncomingChatID(dataSnapshot: DataSnapshot) {

        val chatId = dataSnapshot.value as String?
        val chatsRef = FirebaseDatabase.getInstance().reference.child("chats")
        val valueListener = chatsRef.child(chatId!!).addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The value listener fires on every change of the chat node, so the check below
                // lets processing run only while the chat is not yet in chatsLiveData.
                if (dataSnapshot.key !is String) return
                parent.launch {

                    if (chatsLiveData!!.value!![chatId] != null) return@launch

                    // The snapshot key is the chat ID itself.
                    processingIncomingChatObject(dataSnapshot, dataSnapshot.key as String)

                }
            }
        })

        val childListener = chatsRef.child(chatId).addChildEventListener(object : ChildEventListener {

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            // Handles one changed field of the chat node by replacing the stored chat with an
            // edited copy, so observers see a new object.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val key = dataSnapshot.key

                val chat = chatsLiveData!!.value!![chatId] ?: return
                var changedChat: RawChat? = null

                val value = dataSnapshot.value

                // Numbers may arrive as Long or Double; a Double such as 1.7E9 becomes
                // 1700000000L. Any other type yields the current millis, which only the two time
                // branches would use.
                val numericValue: Long = when (value) {
                    is Long -> value
                    is Double -> value.toLong()
                    else -> DateTime.now().millis
                }

                
                when (key) {
                    "chatStartTime" -> { changedChat = chat.copy(chatStartTime = numericValue) }
                    "scheduledEndTime" -> { changedChat = chat.copy(scheduledEndTime = numericValue) }
                    "status" -> {
                        // The status branch reads the string value directly, ignoring
                        // numericValue.
                        changedChat = chat.copy(status = dataSnapshot.value as String)
                    }
                }

                // Posting a new object forces a ping to the observer
                chatsLiveData?.value?.remove(chatId)
                if (changedChat != null) chatsLiveData?.value?.put(chatId, changedChat!!)

                // Also, run through all messages in the chat and change the chat object for each
                if (changedChat != null) {
                    // Existing MessageItems hold their own chat reference, so each one is given
                    // the edited copy.
                    messagesLiveData.value?.get(chatId)?.forEach { m -> m.updateChat(changedChat!!) }
                }
                chatsLiveData?.postValue(chatsLiveData!!.value)

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

        })
        chatNodeListeners[chatId] = Pair(valueListener, childListener)
    }

    /**
     * Vets a loaded chat and, if it passes, stores it and starts its thread listener. chatID and
     * chatDataSnapshot.key name the same chat.
     */
    private suspend  fun processingIncomingChatObject(chatDataSnapshot: DataSnapshot, chatID: String) {

        val chatId = chatDataSnapshot.key
        var chat = chatDataSnapshot.getValue(RawChat::class.java)
        // A chat ID with no readable chat data below it is deleted from users/<me>/chat and not
        // shown.
        if (chat == null) { // Zombie chat key pointing to no valid chat
            val chatsRef = FirebaseDatabase.getInstance().reference

            chatsRef.child("users").child(UserProperties.GetUserID()).child("chat").child(chatID).removeValue()
            return
        }

        // Chats whose recipient status is pending are skipped and stay out of chatsLiveData, so
        // the value listener retries on the next change.
        if (chat.recipientReadStatus == ReadStatus.pending) { return }

        // The other party is whichever side of the chat is not the current user.
        val otherId = if (chat.recipientUserID == UserProperties.GetUserID())
            chat.initiatorUserID else chat.recipientUserID
        if (otherId == null) return
        // check if chat should be blocked
        val blockedUserList = MainViewModel.CurrentInstance().blockedUsersStore.blockedUsers.value
        if (blockedUserList != null) {
            if (blockedUserList.containsKey(otherId)) {
                Log.i(tag, "Blocked user! $otherId")
                return
            }
        }



        if (chatId == null) return
        // May suspend on a Firestore query to fill in missing times before the chat is cached.
        chat = validateAndFixChatObj(chat, chatId)
        cacheChat(chatId, chat)

        // Only chats that are active, or whose scheduled end plus the recovery window is still
        // ahead, are published.
        if (chat.isActive() || isWithinRecoveryWindow(chat.scheduledEndTime)) {
            // A chat already in the map is replaced and reposted without attaching another thread
            // listener.
            val incrementingChat = chatsLiveData!!.value!!.containsKey(chatId)
            chatsLiveData.value!![chatId] = chat
            if (incrementingChat) { chatsLiveData.postValue(chatsLiveData.value); return }

            val db = FirebaseFirestore.getInstance()

            if (!firestoreListeners.containsKey(chatId)) {

                val listener =
                    db.collection("chats").document(chatId).collection("thread").orderBy(
                        "created"
                    )
                        .addSnapshotListener(object : EventListener<QuerySnapshot> {
                            override fun onEvent(
                                snapshot: QuerySnapshot?,
                                e: FirebaseFirestoreException?
                            ) {
                                if (e != null) {
                                    Log.w(tag, "Listen failed.", e)
                                    return
                                }

                                // Changes are processed on the pool rather than the listener
                                // callback thread, in the order they came. A save that the
                                // naughty-list check deferred runs on another thread, so
                                // addMessage runs under the ChatIO lock.
                                executor.submit(Runnable {
                                    for (dc in snapshot!!.documentChanges) {
                                        when (dc.type) {
                                            DocumentChange.Type.ADDED -> {
                                                Log.d(tag, "New message: ${dc.document.data}")

                                                val incomingMessage = messageFromDocument(dc.document)
                                                val senderId = dc.document.data["senderID"]
                                                // created must be a Firestore Timestamp; it is
                                                // turned into a DateTime for the block checks.
                                                val ts = dc.document.data["created"] as Timestamp
                                                val dTime = DateTime(ts.toDate())

                                                // Local function handed to checkForeignUserInfo,
                                                // which may call it at once or later from a
                                                // NaughtyListFilter, on another thread.
                                                fun saveMessage() {
                                                    synchronized(this@ChatIO) {
                                                        addMessage(
                                                            chatId,
                                                            incomingMessage,
                                                            dc.document.id,
                                                            chat!!
                                                        )
                                                    }
                                                    notifyListeners(
                                                        chatId,
                                                        chat!!,
                                                        incomingMessage
                                                    )
                                                }

                                                // My own messages are saved without checks, messages
                                                // addressed to me go through checkForeignUserInfo,
                                                // and any others are ignored.
                                                if (senderId == UserProperties.GetUserID()) { // Incoming message confirming my own message. Have to add, no point checking for foreign user
                                                    saveMessage()
                                                } else if (dc.document.data["recipientID"] == UserProperties.GetUserID()) { // Incoming message for me! ( Probably from someone else!) Check if should be blocked
                                                    checkForeignUserInfo(chat, dTime, ::saveMessage)
                                                }
                                            }

                                            DocumentChange.Type.MODIFIED ->
                                                Log.d(tag, "Modified message: ${dc.document.data}")

                                            // A deleted thread document removes the MessageItem
                                            // with the same ID.
                                            DocumentChange.Type.REMOVED -> {
                                                removeMessagesBySender(chatId, dc.document.id, chat!!)
                                                Log.d(tag, "Removed message: ${dc.document.data}")
                                            }
                                        }
                                    }
                                })


                            }
                        })

                additionalLogging("Added firestore listener for $chatId")


                // Recorded only after attaching, so a later event for this chat sees the key and
                // does not attach a second listener.
                firestoreListeners[chatId] = listener

            }

            // Reached only for a chat that was not in the map before, so observers learn about it.
            chatsLiveData.postValue(chatsLiveData.value)
        }

    }

    /**
     * Keeps the first chat stored under each ID; later calls for that ID do nothing.
     */
    private fun cacheChat(chatId: String, chat: RawChat) {
        synchronized(chatCache) {
            if (chatCache.containsKey(chatId)) return
            chatCache.put(chatId, chat)
        }
    }

    /**
     * Removes every MessageItem in the chat whose id equals messageId, then reposts the map;
     * nothing happens if the chat has no list.
     */
    private fun removeMessagesBySender(chatId: String, messageId: String, chat: RawChat) {
        if (messagesLiveData.value!![chatId] == null) return
        val staleMessages =  messagesLiveData.value!![chatId]!!.filter { msg -> msg.id == messageId }
        staleMessages.forEach { messagesLiveData.value!![chatId]!!.remove(it) }
        messagesLiveData.postValue(messagesLiveData.value)
    }

    /**
     * Start times, not before dt, of cached chats the current user initiated, sorted ascending.
     * chatStartTime is read as millis; with dt at 10:00 and cached starts at 11:00, 09:00 and
     * 10:30, the result is [10:30, 11:00].
     */
    fun getChatStartTimesAfter(dt: DateTime): Array<DateTime> {
        val times = ArrayList<DateTime>()
        for ((_, chat) in chatCache) {
            if (chat.initiatorUserID != UserProperties.GetUserID()) continue
            val thisStart = DateTime(chat.chatStartTime)
            if (thisStart < dt) continue
            times.add(thisStart)
        }
        val timeArray = times.toTypedArray()
        timeArray.sort()
        return timeArray
    }

    /**
     * Drops the chat from chatsLiveData, removes its Firestore registration and database
     * listeners, and reposts the map.
     */
    private fun removeChat(chatId: String) {

        chatsLiveData!!.value!!.remove(chatId)

        if (firestoreListeners.containsKey(chatId)) {
            firestoreListeners[chatId]!!.remove()
            firestoreListeners.remove(chatId)
        }
        detachChatNode(chatId)
        chatsLiveData.postValue(chatsLiveData.value)
    }

    /** Detaches the value and child listeners that watch chats/<chatId>. */
    private fun detachChatNode(chatId: String) {
        chatNodeListeners.remove(chatId)?.let { (v, c) -> FirebaseDatabase.getInstance().reference.child("chats").child(chatId).run { removeEventListener(v); removeEventListener(c) } }
    }

    private fun notifyListeners(chatId: String, chat: RawChat, message: RawMessage) {
        listeners.forEach { it.onNewMessage(chatId, chat, message) }
    }

    private fun additionalLogging(message: String) {
        Log.d(tag, message)
    }

    /**
     * Writes status to the current user's own read-status field: initiatorReadStatus if they
     * started the chat, else recipientReadStatus. It returns without writing if the chat is not
     * loaded or either user ID is null.
     */
    fun markMessageUnread(chatId: String, status: ReadStatus) {
        val chatsRef = FirebaseDatabase.getInstance().reference.child("chats").child(chatId)
        val chat = chatsLiveData!!.value!![chatId] ?: return

        if (chat.initiatorUserID == null || chat.recipientUserID == null) {
            Log.e(tag, "One of the userIDs is null when marking message as unread.")
            return
        }

        val ref =
            if (chat.initiatorUserID == UserProperties.GetUserID()) chatsRef.child("initiatorReadStatus")
            else chatsRef.child("recipientReadStatus")


        ref.setValue(status)

    }

    fun stopObservingChats() {
        chatsLiveData!!.removeObserver(chatsObserver)
    }

    /**
     * Both observers are bound to owner's lifecycle. The blocked-user observer drops every chat
     * whose other party is a key of the blocked map, removing its thread and database listeners
     * too.
     */
    fun startObserving(owner: LifecycleOwner) {
        chatsLiveData!!.observe(owner, chatsObserver)


        parent.blockedUsersStore.blockedUsers.observe(owner, Observer { blocked ->
            // Compare listener events with blocked chats, disconnect and delete where necessary
            var toRemove = ArrayList<String>()
            chatsLiveData.value!!.forEach {

                val chat = it.value
                if (chat.initiatorUserID == UserProperties.GetUserID()) {
                    if (blocked.containsKey(chat.recipientUserID)) toRemove.add(it.key)
                } else {
                    if (blocked.containsKey(chat.initiatorUserID)) toRemove.add(it.key)
                }

            }

            toRemove.forEach {
                chatsLiveData.value!!.remove(it)
                if (firestoreListeners.containsKey(it)) {
                    firestoreListeners[it]!!.remove()
                    firestoreListeners.remove(it)
                }
                detachChatNode(it)
            }

            chatsLiveData.postValue(chatsLiveData.value)

        })
    }

    /**
     * Reads the status field once; a missing status counts as expired, otherwise only the exact
     * string "expired" does.
     */
    suspend fun isChatExpired(chatID: String): Boolean {
        val statusSnapshot = FirebaseDatabase.getInstance().reference.child("chats").child(chatID).child("status").awaitValue()
        if (statusSnapshot.value == null) return true
        return statusSnapshot.value == "expired"
    }

    /**
     * Picks the field name by side: initiatorReadStatus when isInitiator is true, else
     * recipientReadStatus.
     */
    fun setReadStatus(chatId: String, isInitiator: Boolean, status: ReadStatus) {
        updateReadStatus(chatId, if (isInitiator) "initiatorReadStatus" else "recipientReadStatus", status)
    }

    /**
     * Returns the chat unchanged when both times are above 1, or when its thread has no messages.
     * Otherwise chatStartTime becomes the first message's created time in millis, and a zero
     * scheduledEndTime becomes that time plus settings.durationMins, in seconds. For created at
     * 1,700,000,000 s and 30 minutes, that gives start 1,700,000,000,000 and end 1,700,001,800.
     */
    suspend fun validateAndFixChatObj(chat: RawChat, chatId: String): RawChat {

        if (chat.chatStartTime > 1 && chat.scheduledEndTime > 1) return chat

        val initialFirstMsg = FirebaseFirestore.getInstance().collection("chats").document(chatId).collection("thread").orderBy("created").limit(
            1
        ).get().await()
        val firstMsg = initialFirstMsg.documents.firstOrNull()

        if (firstMsg == null) {
            Log.w(tag, "No first message for chat $chatId, and no chat start time!")
            return chat
        }

        val cTime = firstMsg.getTimestamp("created")

        if (cTime != null) {
            // Only whole seconds are kept; the Timestamp's nanoseconds are dropped.
            val cTimeDT = DateTime(cTime.seconds * 1000)
            var timeToWrite = DateTime()

            val needsChatTimeWrite = chat.scheduledEndTime == 0L
            if (needsChatTimeWrite) timeToWrite = cTimeDT.plusMinutes(MainViewModel.CurrentInstance().settings.durationMins)

            return chat.copy(
                chatStartTime = cTimeDT.millis,
                scheduledEndTime = if (!needsChatTimeWrite) chat.scheduledEndTime else timeToWrite.millis / 1000
            )

        }

        return chat
    }

    /**
     * Adding the same listener twice has no effect.
     */
    fun addListener(listener: ChatMessageListener) {

        if (listeners.contains(listener)) return
        listeners.add(listener)

    }

    fun removeListener(listener: ChatMessageListener) {
        listeners.remove(listener)
    }

    /**
     * timestampS is in seconds. The chat counts as recoverable while that time plus
     * androidRecoveryWindowMinutes from Remote Config is after now; with end 1,700,000,000 and a
     * 15-minute window, that holds until 900 s later.
     */
    private fun isWithinRecoveryWindow(timestampS: Long): Boolean {

        val windowMins = FirebaseRemoteConfig.getInstance().getLong("androidRecoveryWindowMinutes")
        val cutOff = DateTime(timestampS * 1000)
            .plusMinutes(windowMins.toInt())

        return cutOff.isAfter(DateTime.now())

    }

    /**
     * Decides whether to run saveMessage for a message from the other party. It returns true only
     * when the save ran at once from known details; when the flag is off it saves and still
     * returns false.
     */
    private fun checkForeignUserInfo(fromChat: RawChat, messageTimestamp: DateTime, saveMessage: () -> Unit): Boolean {

        if (!RemoteFlags.suppressNaughtyListChats) {
            saveMessage()
            return false
        }

        val me = UserProperties
        val foreignId = if (me.GetUserID() == fromChat.initiatorUserID) fromChat.recipientUserID else fromChat.initiatorUserID
        // If the current user is naughty, a message stamped after naughtyUntil is dropped without
        // a save.
        if (me.naughty && messageTimestamp > me.naughtyUntil) return false

        val main = MainViewModel.CurrentInstance()

        // Drops the message when the other user is on the list and the message came after
        // firstAddedToNaughtyList; otherwise it saves it.
        val apply = { foreignUserInfo: NaughtyListDetails ->

            if (foreignUserInfo.onNaughtyList && messageTimestamp.isAfter(foreignUserInfo.firstAddedToNaughtyList)) {

                false
            }
            else { // This is the scenario where saves actually happen!
                saveMessage()
                true
            }
        }


        val foreignUserInfo: NaughtyListDetails? = main.ForeignUserProperties.naughtyListDetails[foreignId]
        // With no details yet, a filter is registered that runs apply once details for foreignId
        // arrive, so the save may happen later or not at all.
        if (foreignUserInfo == null) {
            // Wait until the details for this user arrive
            main.ForeignUserProperties.filters.add( object : NaughtyListFilter {
                override fun matches(userID: String, details: NaughtyListDetails): Boolean {
                    if (foreignId == userID) {
                        apply(details)
                        return true
                    } else {
                        return false
                    }
                }
            })
            return false
        } else {
            Log.i(tag, "Found some foreignUserInfo. On List? " +foreignUserInfo.onNaughtyList)
            return apply(foreignUserInfo)
        }
    }

    /**
     * On success the instance ID token is written to users/<me>/chatToken; a failure is only
     * logged.
     */
    private fun fetchPushToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(tag, "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result!!.token

            storeChatToken(token)
        })
    }

    /**
     * Sets one read-status field of chats/<chatId> and logs how the write ended.
     */
    private fun updateReadStatus(chatId: String, name: String, status: ReadStatus) {
        val ref = FirebaseDatabase.getInstance().reference

        ref.child("chats").child(chatId).child(name).setValue(status)
            .addOnSuccessListener {
                Log.i(tag, "Updated status for: $name in chat: $chatId")
            }
            .addOnFailureListener {
                Log.e(tag, "Failed to update status for: $name in chat: $chatId reason: ${it.message}")
            }
    }

    private fun updateReadStatuses(chatId: String, initiatorStatus: ReadStatus, recipientStatus: ReadStatus) {
        updateReadStatus(chatId, "initiatorReadStatus", initiatorStatus)
        updateReadStatus(chatId, "recipientReadStatus", recipientStatus)
    }

    /**
     * Adds the message to the chat's Firestore thread, then marks the sender's side read and the
     * other side unread. The status writes do not wait for the add, and they are skipped when the
     * naughty flags apply or the chat is not in chatsLiveData.
     */
    fun sendMessage(message: RawMessage, chatId: String?) {
        val db = FirebaseFirestore.getInstance()
        val chats = db.collection("chats")

        chats.document(chatId!!).collection("thread").add(message)
            .addOnCompleteListener {
                if (!it.isSuccessful) { Log.e("chatIO,", "Failed to send message!") }
            }

        if (RemoteFlags.suppressNaughtyListChats && UserProperties.naughty) {
            return
        }

        if (chatsLiveData?.value == null) return
        if (chatsLiveData!!.value!![chatId] == null) return

        val thisChat = chatsLiveData.value!![chatId]!!
        if (thisChat.initiatorUserID == UserProperties.GetUserID()) {
            updateReadStatuses(chatId, ReadStatus.read, ReadStatus.unread)

        } else {
            updateReadStatuses(chatId, ReadStatus.unread, ReadStatus.read)

        }

    }

    /**
     * Pushes the chat ID under both users' chat lists as independent writes; the chat screen opens
     * only after the current user's own write succeeds.
     */
    private fun storeChatId(otherUser: String, chatId: String, view: View) {
        val ref = FirebaseDatabase.getInstance().reference

        ref.child("users").child(otherUser).child("chat").push().setValue(chatId)
            .addOnCompleteListener {
                if (it.isSuccessful) { additionalLogging( "Stored chat ID in user: $otherUser") } else { Log.e("ChatIO", "Failed to store chatID in user: $otherUser") }
            }
        ref.child("users").child(UserProperties.GetUserID()).child("chat").push().setValue(chatId)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    additionalLogging( "Stored chat ID in user: ${UserProperties.GetUserID()}")
                    launchChat(view, chatId)

                } else { Log.e("ChatIO", "Failed to store chatID in user: ${UserProperties.GetUserID()}") }
            }
    }

    fun storeChatToken(token: String) {
        val ref = FirebaseDatabase.getInstance().reference

        ref.child("users").child(UserProperties.GetUserID()).child("chatToken").setValue(token)

    }

    /**
     * Writes a new chat node under a push key and returns that key at once, before the write
     * finishes. Start time is in millis and scheduled end in seconds; with chatDurationMins of 20,
     * end is (now millis + 1,200,000) / 1000.
     */
    fun createChat(
        mySessionID: String,
        theirSessionID: String,
        theirUserID: String,
        view: View,
        firstMsg: String
    ): String {
        val newChat = RawChat(
            ReadStatus.read,
            mySessionID,
            UserProperties.GetUserID(),
            ReadStatus.unread, theirSessionID,
            theirUserID,
            "active",
            DateTime.now().millis,
            DateTime.now().plusMinutes(MainViewModel.CurrentInstance().settings.chatDurationMins).millis / 1000
        )

        val ref = FirebaseDatabase.getInstance().reference

        val newChatRef = ref.child("chats").push()
        newChatRef.setValue(newChat)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    // Only after the chat node is stored are the ID links, the first message and
                    // the started count written.
                    if (task.isSuccessful) {
                        // Mark chat inside userSelf as well as the other user
                        storeChatId(theirUserID, newChatRef.key!!, view)

                        // Store initial message
                        val initMsg =
                            RawMessage(
                                firstMsg,
                                Timestamp.now(),
                                UserProperties.GetUserID(),
                                UserProperties.GetUserID(),
                                theirUserID,
                                theirUserID,
                                null
                            )

                        // Runs right after the chat is created; if chatsLiveData has no entry yet
                        // for the new key, only the Firestore add happens.
                        sendMessage(
                            initMsg,
                            chatId = newChatRef.key
                        )

                        UserProperties.incrementChatsStarted()
                    } else {
                        Log.e("ChatIO", "Failed to create new chat")
                    }
                }

            })



        return newChatRef.key!!
    }

    /**
     * Creates the chat's list on first use, ignores a message ID already present, appends and
     * reposts. The first message of a chat also reposts chatsLiveData so chatsObserver recounts
     * hasChats.
     */
    private fun addMessage(
        chatId: String,
        message: RawMessage,
        messageID: String,
        chat: RawChat
    ) {
        if (messagesLiveData.value!![chatId] == null) {
            messagesLiveData.value!![chatId] = CopyOnWriteArrayList<MessageItem>()
        }
        val thisChat = messagesLiveData.value!![chatId]!!

        val possibleDups = thisChat.filter { it.id == messageID }
        if (possibleDups.size > 0) return

        val newItem = MessageItem(messageID, message, chatId, chat)
        thisChat.add(newItem)

        messagesLiveData.postValue(messagesLiveData.value)

        if (thisChat.size == 1) {
            chatsLiveData?.postValue(chatsLiveData?.value) // First message of this chat, so chat observers get notified too

        }
        additionalLogging("added id $messageID :: ${message.content}")
    }

    companion object {
        /**
         * The view's context must be a FragmentActivity; the chat ID and a ViaLikeButton flag go
         * to ChatActivity as extras.
         */
        fun launchChat(view: View, chatID: String?) {

            val activity = view.context as FragmentActivity
            val intent = Intent(activity.applicationContext, ChatActivity::class.java)
            intent.putExtra("ChatID", chatID)
            intent.putExtra("ViaLikeButton", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(intent)
        }
    }
}

/*
 * Shows one chat conversation. It reads the chat ID from the host activity's intent, listens to
 * that chat's node in Firebase Realtime Database to keep chatLiveData current, and redraws a
 * ChatKit message list from the view model's messagesLiveData after short debounced delays. Typed
 * text and camera or gallery pictures become RawMessage objects sent through the view model's
 * chat; pictures are first uploaded to Firebase Storage and sent as their download URL. Each chat
 * snapshot restarts a countdown that shows the remaining time, refreshes the more-time button and
 * finishes the activity at zero. Per-view listeners, the timer and the view cache are created in
 * onViewCreated and released in onDestroyView, while read status and currentChatId follow pause,
 * resume and destroy.
 */
package uk.co.dalvebex.wild.ui.main

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.common.math.LongMath
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.NavigableMap
import java.util.UUID
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import uk.co.dalvebex.wild.BlockedUsersStore
import uk.co.dalvebex.wild.ChatAds
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.ViewIds
import uk.co.dalvebex.wild.formatDuration
import uk.co.dalvebex.wild.Messaging.ChatExtensions
import uk.co.dalvebex.wild.Messaging.Settings
import uk.co.dalvebex.wild.Messaging.dialogs.showCameraOrGalleryDialog
import uk.co.dalvebex.wild.Messaging.dialogs.showReportDialog
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.binding.ChatBinding
import uk.co.dalvebex.wild.firebase.scheduleChatEnd
import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.firebase.ReadStatus
import uk.co.dalvebex.wild.ui.FullScreenImageActivity
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.ui.main.FirebaseChat.RawMessage

class ChatFragment : CoroutineFragment() {
    /**
     * Read once in init. When true, the input is hidden and a waiting notice shown while the user
     * is the initiator and every message so far came from the initiator. An empty message list
     * keeps the flag's value whichever side the user is on.
     */
    private val lockChatEnabled: Boolean
    private var imageLoader: ImageLoader? = null
    /**
     * Set once in onViewCreated from the "ChatID" intent extra. Most later methods dereference it
     * with !!, so they rely on that extra being present.
     */
    var chatId: String? = null
        private set
    lateinit var messageInput: MessageInput
    lateinit var adapter: MessagesListAdapter<MessageItem>
    /**
     * Receives the view model's messages map, keyed by chat ID. It is kept so that it is built
     * only once per view.
     */
    private var observer: Observer<NavigableMap<String, CopyOnWriteArrayList<MessageItem>>>? = null
    /**
     * Set together with cameraImageFile by launchCamera and kept across recreation through saved
     * state, so onActivityResult can find the captured picture.
     */
    private var cameraImageUri: Uri? = null
    private var cameraImageFile: File? = null
    /**
     * Request codes let onActivityResult tell a camera result (7) from a gallery result (8).
     */
    private val requestCodeCamera: Int = 7
    private val requestCodeGallery: Int = 8
    /**
     * When true, onPause skips marking the chat read.
     */
    private var isChangingConfig = false
    lateinit var analytics: FirebaseAnalytics
    private var toolbar: Toolbar? = null
    private val remoteConfig: FirebaseRemoteConfig
    /**
     * Holds the pending debounced list rebuild. It is replaced by each new messages update and
     * reset to null when it runs.
     */
    @Volatile
    private var updateRunnable: Runnable? = null
    /**
     * Main-looper handler, created in onViewCreated before the observer that posts to it.
     */
    private lateinit var handler: Handler
    /**
     * Only one countdown runs at a time. It is cancelled before a new one starts and when the view
     * is destroyed.
     */
    private var countDownTimer: CountDownTimer? = null
    @Volatile
    private var chatNodeListener: ValueEventListener? = null
    /**
     * Created lazily by findViewCached and emptied with the view.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Latest snapshot of this chat's database node. It is null before the first snapshot and when
     * the node is absent.
     */
    val chatLiveData = MutableLiveData<RawChat>()

    companion object {
        private val TAG = "ChatFragment"

        val tagName: String
            get() = TAG
    }

    /**
     * Runs at construction, so later remote config changes don't affect this instance's
     * lockChatEnabled.
     */
    init {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        lockChatEnabled = remoteConfig.getBoolean("androidEnableLockChat")
    }

    /**
     * Works out which side of the chat the user is on by comparing initiatorUserID with the user's
     * own ID, then passes that to setReadStatus. It returns quietly when no chat ID or snapshot
     * exists yet. Exceptions are printed instead of thrown because it runs from onPause and
     * onDestroy.
     */
    private fun markChatRead() {
        try {
            if (chatId != null) {
                if (chatLiveData.value == null)
                    return

                val chat = MainViewModel.CurrentInstance().chat ?: return
                val isInitiator = chatLiveData.value!!.initiatorUserID == UserProperties.GetUserID()
                chat.setReadStatus(chatId!!, isInitiator, ReadStatus.read)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendTextMessage(text: CharSequence) {
        // The recipient is always the other party. If the user is the initiator it is
        // recipientUserID, otherwise initiatorUserID. A chat snapshot must already be loaded.
        val recipientID = if (UserProperties.GetUserID() == chatLiveData.value!!.initiatorUserID) chatLiveData.value!!.recipientUserID else chatLiveData.value!!.initiatorUserID
        val message = RawMessage(
            text.toString(),
            Timestamp.now(),
            UserProperties.GetUserID(),
            UserProperties.GetUserID(),
            recipientID,
            recipientID,
            null
        )
        mViewModel?.chat?.sendMessage(message, chatId)
        analytics.logEvent("ChatMessageSent", null)
    }

    /**
     * Same as the text message but with null text and the uploaded picture's download URL in the
     * last field. The Storage completion listeners in onActivityResult call it.
     */
    private fun sendImageMessage(url: String) {
        val recipientID = if (UserProperties.GetUserID() == chatLiveData.value!!.initiatorUserID) chatLiveData.value!!.recipientUserID else chatLiveData.value!!.initiatorUserID
        val message = RawMessage(
            null,
            Timestamp.now(),
            UserProperties.GetUserID(),
            UserProperties.GetUserID(),
            recipientID,
            recipientID,
            url
        )
        mViewModel?.chat?.sendMessage(message, chatId)
        analytics.logEvent("ChatPictureMessageSent", null)
    }

    // Gives an inactive chat a new end time and publishes it in the shared chats map.
    private fun updateChatInMap(chat: RawChat, id: String) {
        if (chat.isActive())
            return

        // The chat is copied with the new end time and put back under the same key. Posting the
        // same map instance then makes chatsLiveData observers run again on the main thread and
        // see the new entry.
        val endTime = scheduleChatEnd(id)
        val chats: ConcurrentNavigableMap<String, RawChat>? = mViewModel?.chat?.chatsLiveData?.value
        val updatedChat = chat.copy(scheduledEndTime = endTime)
        chats?.put(id, updatedChat)
        mViewModel?.chat?.chatsLiveData?.postValue(chats)
    }

    /**
     * Order matters here. The handler exists before the observer can post to it, the adapter
     * exists before messages arrive, and chatId is read before the database listener and the
     * observer use it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        handler = Handler(Looper.getMainLooper())
        messageInput = requireView().findViewById(R.id.msgInput)
        // Returning true tells ChatKit the input was accepted, so it clears the text box.
        messageInput.setInputListener(MessageInput.InputListener { input: CharSequence ->
            sendTextMessage(input)
            true
        })
        messageInput.setAttachmentsListener(MessageInput.AttachmentsListener { onAttachClick(view) })

        val messagesList: MessagesList = requireView().findViewById(R.id.messagesList)
        val tvWaitResponse: TextView = requireView().findViewById(R.id.tvWaitResponse)
        // Passing the user's own ID as sender ID lets ChatKit lay out that user's messages as
        // outgoing. imageLoader was already built in onCreate.
        adapter = MessagesListAdapter(UserProperties.GetUserID(), imageLoader)
        messagesList.setAdapter(adapter)
        // If reading the extra throws, setup stops here, and the listeners, toolbar and buttons
        // below stay unset.
        try {
            val hostActivity = activity
            if (hostActivity != null && isAdded)
                chatId = hostActivity.intent.getStringExtra("ChatID")
        } catch (e: Exception) {
            return
        }
        launch {
            // addValueEventListener fires for every change under chats/<id>, and each snapshot
            // replaces chatLiveData, until onDestroyView removes it.
            chatNodeListener = FirebaseDatabase.getInstance().reference.child("chats").child(chatId!!).addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing node gives null. The countdown observer then treats that as having
                    // no end time.
                    chatLiveData.value = snapshot.getValue(RawChat::class.java)
                }

                override fun onCancelled(error: DatabaseError) {

                }
            })
        }

        // The observer is built once per view, as it holds this view's text; onDestroyView drops it.
        // Observing with viewLifecycleOwner detaches it when the view is destroyed.
        if (observer == null) {
            // Debounce: each update cancels the pending rebuild and schedules a new one 200 ms
            // later. Two updates 50 ms apart therefore cause a single rebuild, 200 ms after the
            // second.
            observer = Observer {
                if (updateRunnable != null) {
                    handler.removeCallbacks(updateRunnable)
                    updateRunnable = null
                }
                updateRunnable = Runnable {
                    // The list is rebuilt from scratch on every update, not patched.
                    adapter.clear()
                    // With no entry for this chat, the list stays empty and the input visibility
                    // is left unchanged.
                    val data = it[chatId] ?: run {
                        updateRunnable = null
                        return@Runnable
                    }
                    var rebuildMsgList = lockChatEnabled
                    val isInitiator = chatLiveData.value?.initiatorUserID == UserProperties.GetUserID()
                    // Messages are added oldest first by createdAt, and addToStart puts each one
                    // at the newest end. The final order is chronological, with the newest message
                    // at the start.
                    for (msg in data.sortedBy { msg -> msg.createdAt }) {
                        adapter.addToStart(msg, true)

                        // Any message from the non-initiator, or a user who is not the initiator,
                        // unlocks the input.
                        if (!isInitiator || msg.message.senderID != chatLiveData.value!!.initiatorUserID) {
                            rebuildMsgList = false
                        }
                    }
                    messageInput.visibility = if (rebuildMsgList) View.INVISIBLE else View.VISIBLE
                    tvWaitResponse.visibility = if (rebuildMsgList) View.VISIBLE else View.GONE

                    // When the chat was opened with the "ViaLikeButton" extra, each rebuild tries
                    // to schedule an end time. updateChatInMap does nothing once the chat is
                    // active.
                    if (activity?.intent?.hasExtra("ViaLikeButton") == true && chatLiveData.value != null && chatId != null) {
                        updateChatInMap(chatLiveData.value!!, chatId!!)
                    }

                    updateRunnable = null
                }
                handler.postDelayed(updateRunnable, 200)
            }
        }
        mViewModel?.chat?.messagesLiveData?.observe(viewLifecycleOwner, observer!!)

        if (chatId != null) {
            MainViewModel.CurrentInstance().chat.markMessageUnread(chatId!!, ReadStatus.read)
        }

        // Only picture messages react to a click; they open full screen with their URL in the
        // "url" extra.
        adapter.setOnMessageClickListener {
            val imageURL = it.getImageUrl()
            if (imageURL != null) {
                val intent = Intent(context, FullScreenImageActivity::class.java)
                intent.putExtra("url", imageURL)
                startActivity(intent)
            }
        }

        toolbar = view.findViewById(R.id.chatToolbar)
        // The toolbar comes from the newly inflated view, so the menu is inflated once per view.
        toolbar!!.inflateMenu(R.menu.menu_in_chat)

        toolbar!!.setOnMenuItemClickListener { item -> handleMenuItem(item) }

        chatLiveData.observe(viewLifecycleOwner, Observer {
            // Every snapshot cancels the old countdown and starts a new one from the current
            // RemainingMillis, so an extended end time restarts the count.
            countDownTimer?.cancel()

            if ((it?.scheduledEndTime ?: 0L) > 0) {
                // start timer to show remaining time.
                countDownTimer = object : CountDownTimer(chatLiveData.value!!.RemainingMillis(), 1000) {

                    override fun onTick(millisUntilFinished: Long) {
                        val tvRemaining = findViewCached(ViewIds.tvRemainingTime) as TextView?
                        if (tvRemaining != null)
                            // Minutes are truncated. For example, 150000 ms gives 2.5, which
                            // becomes 2.
                            tvRemaining.text = "${formatDuration((millisUntilFinished / 60000.0).toInt())} remaining."

                        // LongMath.mod gives a non-negative remainder, so the button is refreshed
                        // only on ticks whose remaining millisecond count is a multiple of 5. For
                        // example, 59995 qualifies and 59996 does not.
                        if (LongMath.mod(millisUntilFinished, 5) == 0) {
                            updateMoreTimeButton(millisUntilFinished)
                        }
                    }

                    override fun onFinish() {
                        // When time runs out, the host activity is closed, which also tears down
                        // this fragment.
                        activity?.finish()
                    }
                }
                countDownTimer?.start()
            }
        })

        // Sets the button's visibility once before any snapshot has arrived.
        updateMoreTimeButton(chatLiveData.value?.RemainingMillis() ?: 10000000L)

        // The non-null cast requires the button to be in this layout.
        val btnGetMoreTime = findViewCached(ViewIds.btnInChatMoreTime) as Button
        btnGetMoreTime.apply {
            setOnClickListener {
                val bundle = Bundle()
                bundle.putBoolean("IsPremium", UserProperties.premium)
                analytics.logEvent("GetMoreTimeClicked", bundle)

                // Extra time needs recovery enabled, in-app products available, no pending revive,
                // and a last premium revival request at least 5 seconds ago. For example, a
                // request 3 s ago plus 5 s lies 2 s in the future, so isAfterNow is true and the
                // click is ignored.
                val allowMoreTime = MainViewModel.CurrentInstance().settings.isChatRecoveryEnabled &&
                        PlayBilling.hasInAppProducts() &&
                        !PlayBilling.hasPendingRevive() &&
                        !PreferenceStore.getLastPremiumChatRevivalRequested().plusSeconds(5).isAfterNow

                if (allowMoreTime) {
                    // Premium users get the extension directly and the button disappears. Other
                    // users are sent to the purchase flow for this chat ID.
                    if (UserProperties.premium) {
                        ChatExtensions.extendChat(chatId!!)
                        val btnRevive = findViewCached(ViewIds.btnInChatMoreTime) as Button
                        btnRevive.visibility = View.GONE
                    } else {
                        PlayBilling.launchInAppPurchase(activity as Activity, chatId!!)
                    }
                }
            }
        }

        adapter.setOnMessageLongClickListener {
            // Only messages with text are copied; picture-only messages do nothing on a long
            // click.
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (it.message.content != null) {
                val clip = ClipData.newPlainText("text", it.message.content)
                clipboard.setPrimaryClip(clip)
                val clipboardToast = this.getString(R.string.copied_to_clipboard)
                Toast.makeText(context, clipboardToast, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Refreshes the settings, then applies the same checks as the button's click handler. It also
     * requires a non-premium user and chat ads turned off before showing the button.
     */
    private fun updateMoreTimeButton(millisUntilFinished: Long) {
        val sessionManager = MainViewModel.CurrentInstance().settings
        sessionManager.refreshSettings()

        val showRevive = !UserProperties.premium &&
                sessionManager.isChatRecoveryEnabled &&
                PlayBilling.hasInAppProducts() &&
                !PlayBilling.hasPendingRevive() &&
                !PreferenceStore.getLastPremiumChatRevivalRequested().plusSeconds(5).isAfterNow

        // The nullable cast lets this run from timer ticks after the view is gone, when
        // findViewCached returns null.
        val btnRevive = findViewCached(ViewIds.btnInChatMoreTime) as Button?
        btnRevive?.visibility = if (showRevive && !ChatAds.isAdEnabled(MyApp.appContext)) View.VISIBLE else View.GONE
    }

    /**
     * Camera branch: it compresses the captured picture, uploads it to
     * ChatImages/<chatId>/<random>.jpg, deletes the local copies after a successful upload, then
     * sends the download URL as a message. Gallery branch: it uploads the picked URI as is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestCodeCamera && resultCode == Activity.RESULT_OK) {
            // If no temp file can be created in the cache directory, the camera result is dropped.
            var file: File? = MyApp.appContext.cacheDir.let {
                try {
                    File.createTempFile("wild", ".jpg", it)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    return
                }
            }
            try {
                file = Compressor(MyApp.appContext)
                        .compressToFile(cameraImageFile!!)
            } catch (e: Exception) {
                e.printStackTrace()
                // If compression fails, the uncompressed captured file is uploaded instead.
                file = cameraImageFile
            }

            val storageRef = FirebaseStorage.getInstance().reference
            val imagesRef = storageRef.child("ChatImages").child(chatId!!).child(UUID.randomUUID().toString() + ".jpg")
            val uploadTask = imagesRef.putFile(Uri.fromFile(file))
            // A val copy fixes which file the completion listener deletes.
            val uploadedFile = file
            uploadTask.addOnCompleteListener(object : OnCompleteListener<UploadTask.TaskSnapshot?> {
                override fun onComplete(task: Task<UploadTask.TaskSnapshot?>) {
                    if (!task.isSuccessful) {
                        Log.e(tagName, "Failed to upload chat image")
                        return
                    }
                    val capturedFile = File(cameraImageFile!!.path)
                    if (capturedFile.exists()) {
                        if (capturedFile.delete()) {
                            println("file Deleted :" + cameraImageUri!!.path!!)
                        } else {
                            println("file not Deleted :" + cameraImageUri!!.path!!)
                        }
                    }
                    // When compression failed, this is the captured file, which is already deleted
                    // above, so exists() is false and no second delete happens.
                    if (uploadedFile!!.exists()) {
                        uploadedFile.delete()
                    }
                    imagesRef.downloadUrl.addOnSuccessListener { uri: Uri -> sendImageMessage(uri.toString()) }.addOnFailureListener { e: Exception ->
                        Log.e("ChatFragment",
                                "something went wrong sending pic msg " + e.message)
                    }
                }
            })
        }
        else if (requestCode == requestCodeGallery && resultCode == Activity.RESULT_OK) {
            // A result without data leaves filePath null, so nothing is uploaded.
            val filePath = data?.data
            val storageRef = FirebaseStorage.getInstance().reference
            val imagesRef = storageRef.child("ChatImages").child(chatId!!).child(UUID.randomUUID().toString() + ".jpg")
            filePath?.run {
                val uploadTask = imagesRef.putFile(this)
                uploadTask.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e("ChatFragment", "Failed to upload chat image")
                        return@addOnCompleteListener
                    } else imagesRef.downloadUrl.addOnSuccessListener { uri -> sendImageMessage(uri.toString()) }.addOnFailureListener { e -> Log.e("ChatFragment", "something went wrong sending pic message from gal: " + e.message) }
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Built before any view exists because onViewCreated hands it to the adapter. Glide caps
        // decoding at 1000 by 1000 pixels and shows a placeholder until the picture loads.
        imageLoader = ImageLoader { imageView: ImageView, url: String?, _: Any? ->
            val glideRequest = Glide.with(imageView.context).load(url).override(1000, 1000)
                    .placeholder(R.drawable.placeholder)

            glideRequest.listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    Log.e("ChatFragment", "Failed to load image with glide.")
                    // Returning false in both callbacks lets Glide carry on with its usual
                    // handling of the target.
                    return false
                }

                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    return false
                }
            })
            glideRequest.into(imageView)
        }
        analytics = FirebaseAnalytics.getInstance(requireContext())
        // The camera app's result can reach a recreated fragment, so the capture's file and URI
        // come back from saved state.
        cameraImageFile = savedInstanceState?.getString("cameraImageFile")?.let { File(it) }
        cameraImageUri = savedInstanceState?.getParcelable("cameraImageUri")
        super.onCreate(savedInstanceState)
    }

    /**
     * Pairs with the restore in onCreate, using the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("cameraImageFile", cameraImageFile?.path)
        outState.putParcelable("cameraImageUri", cameraImageUri)
    }

    /**
     * Runs onConfirm only when "Yes" is pressed. For BLOCK, capitalize turns "block" into the
     * title "Block user". Without a context, nothing is shown.
     */
    private fun showConfirmDialog(action: ModerationAction, onConfirm: () -> Unit) {
        context?.run {
            val builder = AlertDialog.Builder(this)
            val actionName = if (action == ModerationAction.BLOCK) "block" else "report"
            builder.setTitle("${actionName.capitalize()} user")
            builder.setMessage("Are you sure you want to $actionName this user?")
            builder.setPositiveButton("Yes") { _, _ -> onConfirm() }
            builder.setNegativeButton("Cancel") { _, _ -> }
            builder.show()
        }
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            // Blocking adds the other party to the local block store, sets the chat's status to
            // "terminated" in the database and closes the activity.
            R.id.mchatblock -> {
                showConfirmDialog(ModerationAction.BLOCK) {
                    val recipientID = if (UserProperties.GetUserID() == chatLiveData.value!!.initiatorUserID) chatLiveData.value!!.recipientUserID else chatLiveData.value!!.initiatorUserID
                    BlockedUsersStore.blockUser(recipientID)
                    FirebaseDatabase.getInstance().reference.child("chats").child(chatId!!).child("status").setValue("terminated")
                    activity?.finish()
                }
            }
            R.id.mchatreport -> {
                // Reporting opens the report dialog straight away with the other party's user and
                // session IDs, without the confirmation step.
                val recipientID = if (UserProperties.GetUserID() == chatLiveData.value!!.initiatorUserID) chatLiveData.value!!.recipientUserID else chatLiveData.value!!.initiatorUserID
                val recipientSessionID = if (UserProperties.GetUserID() == chatLiveData.value!!.initiatorUserID) chatLiveData.value!!.recipientSessionID else chatLiveData.value!!.initiatorSessionID
                val ctx = context ?: return false
                showReportDialog(ctx, recipientID, recipientSessionID)
            }
        }

        // Returns false for every item, including handled ones.
        return false
    }

    override fun onDestroy() {
        markChatRead()
        // Clearing currentChatId here and in onPause undoes the assignment made in onResume.
        MainViewModel.CurrentInstance().chat.currentChatId = null
        super.onDestroy()
    }

    override fun onPause() {
        if (!isChangingConfig) {
            Log.e("ChatFragment", "OnPause of chat fragment")
            // The chat is marked read every time the fragment pauses, so leaving the screen counts
            // as reading.
            markChatRead()
        }
        MainViewModel.CurrentInstance().chat.currentChatId = null
        super.onPause()
    }

    override fun onResume() {
        MainViewModel.CurrentInstance().chat.currentChatId = this.chatId
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        super.onCreateView(inflater, container, savedInstanceState)
        if (activity != null && isAdded) {
            // The view model is scoped to the activity and is shared with anything else that asks
            // for it from that activity. mViewModel is assigned only here, and the send and
            // observe calls depend on it.
            mViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
            val binding = ChatBinding.inflate(inflater, container, false)
            binding.setViewModel(mViewModel)
            binding.lifecycleOwner = this
            val fl = ViewPager.LayoutParams()
            fl.width = ViewGroup.LayoutParams.MATCH_PARENT
            fl.height = ViewGroup.LayoutParams.MATCH_PARENT
            return binding.root
        }
        // Returns no view when the fragment is not attached to an activity.
        return null
    }

    /**
     * The cache is emptied with the view, so lookups after recreation hit the new view. The
     * countdown, the chat listener and the observer go with it; onViewCreated makes them anew.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
        countDownTimer?.cancel()
        // The listener is registered only after chatId passed its !! in onViewCreated, so the same
        // ID locates it here.
        chatNodeListener?.let { FirebaseDatabase.getInstance().reference.child("chats").child(chatId!!).removeEventListener(it) }
        observer = null
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Looks up an ID once per view and reuses the result. Without a view it returns null and
     * caches nothing. An ID that isn't found is cached as null and searched for again on the next
     * call.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()

        var view = viewCache!![id]
        if (view == null) {
            if (getView() == null)
                return null

            view = getView()!!.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    private fun onAttachClick(view: View) {
        showAttachOptions(view)
    }

    private fun showAttachOptions(view: View) {
        val settings = Settings()
        // Whether the gallery is offered depends on a gender-specific setting. Without it, the
        // camera opens directly.
        val showGallery = if (UserProperties.gender == Gender.male)
            settings.isGalleryMenEnabled else settings.isGalleryWomenEnabled
        if (showGallery) {
            context?.let {
                showCameraOrGalleryDialog(
                    it, { launchCamera(view) }, { launchGallery(view) }
                )
            }
        } else
            launchCamera(view)
    }

    /**
     * Does nothing when no app can handle image capture. The capture goes to a new file in the
     * cache directory named by a random UUID. That file is exposed through the FileProvider
     * authority so the camera app can write to it, and it is remembered for onActivityResult.
     */
    private fun launchCamera(view: View) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val context = view.context
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            var photoFile: File? = null
            val photoURI: Uri
            val activity = requireActivity()
            if (!isAdded)
                return

            photoFile = File(requireActivity().cacheDir, UUID.randomUUID().toString())
            // Create the File where the photo should go
            photoURI = FileProvider.getUriForFile(activity,
                    "uk.co.dalvebex.wild.fileprovider",
                    photoFile)
            cameraImageUri = photoURI
            cameraImageFile = photoFile

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, requestCodeCamera)
        }
    }

    private fun launchGallery(view: View) {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI).type = "image/*"
        startActivityForResult(intent, requestCodeGallery)
    }
}

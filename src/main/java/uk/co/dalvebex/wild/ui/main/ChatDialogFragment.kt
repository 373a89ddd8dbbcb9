/*
 * Shows the user's chats in a chatkit DialogsList, newest last message first, and decides what
 * tapping a chat does. onCreate builds the adapter, onCreateView takes the activity-scoped
 * MainViewModel and rebuilds the list each time its chats LiveData changes, and onViewCreated
 * attaches the adapter to the list view. While the fragment is started, a one-second timer and a
 * new-message listener both make the rows redraw. onStop undoes both. An active chat opens
 * ChatActivity; any other chat offers either a rewarded ad or a revive dialog backed by in-app
 * billing.
 */
package uk.co.dalvebex.wild.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.analytics.FirebaseAnalytics
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.dialogs.DialogsList
import com.stfalcon.chatkit.dialogs.DialogsListAdapter
import org.joda.time.DateTime
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.RewardedAdManager
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.Messaging.ChatExtensions
import uk.co.dalvebex.wild.Messaging.dialogs.showWatchAdPopup
import uk.co.dalvebex.wild.ChatAds.AdLoadState
import uk.co.dalvebex.wild.ChatAds
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.binding.ChatListBinding
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.RewardedAds
import uk.co.dalvebex.wild.ui.ChatActivity
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.ui.main.FirebaseChat.ChatIO.ChatMessageListener
import uk.co.dalvebex.wild.ui.main.FirebaseChat.RawMessage
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.NavigableMap
import java.util.SortedMap
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantReadWriteLock

class ChatDialogFragment :
    CoroutineFragment(),
    DialogsListAdapter.OnDialogClickListener<ChatDialog>,
    DialogsListAdapter.OnDialogLongClickListener<ChatDialog> {

    /**
     * Registered in onStart and removed in onStop, so at most one listener from this fragment is
     * attached to the chat source while it is started.
     */
    private var chatListener: ChatMessageListener? = null
    lateinit var _analytics: FirebaseAnalytics
    /**
     * Loads avatars and images through Glide, centre-cropped; an IllegalArgumentException from
     * Glide is swallowed, leaving the view without an image.
     */
    @JvmField var imageLoader: ImageLoader = ImageLoader { imageView, url, _ ->
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        try {
            Glide.with(requireActivity())
                .load(url)
                .listener(
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.e("ChatFragment", "Failed to load chat avatar or image")
                            // Returning false lets Glide go on with its own failure handling after
                            // the log line.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    }
                )
                .into(imageView)
        } catch (e: IllegalArgumentException) {
            // Ignored: the image is simply not shown.
        }
    }
    /**
     * Assigned in onCreate, so it is set before any view callback reads it; only this class can
     * replace it.
     */
    var adapter: DialogsListAdapter<ChatDialog>? = null
        private set
    lateinit var dialogsList: DialogsList
    /**
     * Non-null only between onStart and onStop.
     */
    private var timer: Timer? = null
    /**
     * Returns early if the fragment has no view. Confirming the popup shows the rewarded ad only
     * when the ad state is Loaded, and the chat is extended only in the callback run after the ad.
     * If no ad is loaded, confirming does nothing, and dismissing does nothing either way.
     */
    private fun openChatWhenLoaded(chatDialog: ChatDialog) {
        val v: View = view ?: return
        showWatchAdPopup(
            v,
            {
                if (RewardedAds.loadState.value == AdLoadState.Loaded) {
                    RewardedAdManager.showAd(activity as Activity) {
                        ChatAds.addAdChatExtension(
                            chatDialog.chatId,
                            chatDialog.chatObj
                        )
                    }
                }
            },
            {}
        )
    }

    /**
     * Revival needs three things: the setting is on, billing has in-app products, and no revive is
     * pending. With all three, a premium user reads "…, <revive text> for free!" and a non-premium
     * user reads the billing price; otherwise the body ends with "." and the positive button is
     * OK.
     */
    private fun showChatExpiredDialog(chatDialog: ChatDialog) {
        val hasRecoveryAvailable = MainViewModel.CurrentInstance().settings.isChatRecoveryEnabled &&
            PlayBilling.hasInAppProducts() && !PlayBilling.hasPendingRevive()
        val price = when {
            hasRecoveryAvailable -> when {
                UserProperties.premium -> "for free!"
                else -> PlayBilling.inAppPriceOrDefault
            }
            else -> ""
        }
        val body = getString(R.string.ThisChatExpired) + when {
            hasRecoveryAvailable -> ", ${getString(R.string.YouCanReviveIt)} $price"
            else -> "."
        }
        val title = getString(R.string.TooLate)
        val button = getString(
            when {
                hasRecoveryAvailable -> R.string.Revive
                else -> R.string.OK
            }
        )
        // The dialog can be cancelled only when revival is on offer. The Cancel button is always
        // added and does nothing.
        AlertDialog.Builder(activity).also { builder ->
            builder.setTitle(title).setMessage(body).setCancelable(hasRecoveryAvailable)
                .setNegativeButton(getString(R.string.Cancel)) { _, _ -> }
                .setPositiveButton(button) { _, _ ->
                    if (hasRecoveryAvailable) {
                        val bundle = Bundle().apply {
                            putBoolean("IsPremium", UserProperties.premium)
                        }
                        _analytics.logEvent("ChatRevival", bundle)
                        // If the fragment has already left its activity, the tap is logged to
                        // analytics but nothing else happens.
                        when (val ctx = activity) {
                            null -> {}
                            else -> when {
                                // Premium users are extended at once; everyone else goes through
                                // the in-app purchase flow for this chat id.
                                UserProperties.premium ->
                                    ChatExtensions.extendChat(chatDialog.id)
                                else ->
                                    PlayBilling.launchInAppPurchase(ctx, chatDialog.id)
                            }
                        }
                    }
                }
        }.create().show()
    }

    override fun onStop() {
        super.onStop()
        // cancel stops future runs and purge drops cancelled tasks, so no refresh runs on a
        // stopped fragment; onStart makes a fresh Timer.
        timer?.apply {
            cancel()
            purge()
            timer = null
        }
        if (chatListener != null) {
            mViewModel.chat?.removeListener(chatListener!!)
            chatListener = null
        }
    }

    /**
     * The timer posts notifyDataSetChanged to the UI thread every 1000 ms, starting at once, so
     * rows rebind every second even when the data has not changed.
     */
    override fun onStart() {
        super.onStart()
        val ctx = activity
        if (ctx != null && isAdded) {
            timer = Timer()
            timer!!.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        ctx.runOnUiThread {
                            if (adapter != null) {
                                adapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                },
                0,
                1000
            )
        }
        // A new message calls updateDialogWithMessage for that chat id with a null message; any
        // exception is logged, not thrown, so the message source is not disturbed.
        chatListener = object : ChatMessageListener {
            override fun onNewMessage(chatId: String, chat: RawChat, message: RawMessage) {
                try {
                    adapter!!.updateDialogWithMessage(chatId, null)
                } catch (e: Exception) {
                    Log.e("ChatDialogFragment", "Went wrong: " + e.message)
                }
            }
        }
        mViewModel.chat?.addListener(chatListener!!)
        // Showing the chat list clears every notification the app has posted.
        if (ctx != null && isAdded) {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter was made in onCreate, which runs before this, so the list never gets a
        // missing adapter.
        dialogsList = requireView().findViewById<DialogsList>(R.id.dialogsList)
        dialogsList.setAdapter(adapter)
    }

    override fun onDialogClick(chatDialog: ChatDialog) {
        // Checks run in order: an active chat opens at once. An inactive chat goes to the ad path
        // only when ads are enabled and the user is not premium; every other case sees the expired
        // dialog.
        when {
            chatDialog.chatObj.isActive() -> startActivity(
                Intent(
                    MyApp.appContext,
                    ChatActivity::class.java
                ).apply {
                    putExtra("ChatID", chatDialog.id)
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
            )
            (ChatAds.isAdEnabled(MyApp.appContext) && !UserProperties.premium) ->
                openChatWhenLoaded(chatDialog)
            else -> showChatExpiredDialog(chatDialog)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _analytics = FirebaseAnalytics.getInstance(MyApp.appContext)
        adapter = DialogsListAdapter<ChatDialog>(
            R.layout.custom_chat_dialog_layout,
            ChatDialogViewHolder::class.java,
            imageLoader
        )
        adapter!!.setOnDialogClickListener(this)
        adapter!!.setOnDialogLongClickListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Scoped to the activity, so this fragment shares the MainViewModel instance with the
        // activity's other fragments.
        mViewModel = requireActivity().run {
            ViewModelProviders.of(this)[MainViewModel::class.java]
        }
        val binding = ChatListBinding.inflate(inflater, container, false)
        binding.setViewModel(mViewModel)
        binding.lifecycleOwner = this

        // Each change clears the adapter and adds back, in date order, only the chats with at
        // least one loaded message. Locking on the chat object keeps two rebuilds from mixing
        // their clear and add steps.
        mViewModel.chat!!.chatsLiveData!!.observe(
            viewLifecycleOwner,
            Observer { chats ->
                mViewModel.chat!!.apply {
                    synchronized(this) {
                        val sortedChats = sortChatsByDate(chats)
                        adapter!!.clear()
                        for ((key, chatObj) in sortedChats) {
                            // An exception for one chat skips only that chat, so the rest of the
                            // list still appears.
                            try {
                                val messageNum = messagesLiveData.value?.get(key)?.size ?: 0
                                if (messageNum > 0) {
                                    adapter!!.addItem(ChatDialog(chatObj, key, this))
                                } else {
                                    "Chat with ID " + key + " has no messages to load."
                                }
                            } catch (_: Exception) {}
                        }
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }
        )
        return binding.root
    }

    override fun onDialogLongClick(chatDialog: ChatDialog) {
    }

    companion object {
        private val lock = ReentrantReadWriteLock()
        /**
         * Reads the messages held by the current MainViewModel and returns the createdAt of the
         * list's last element. It throws if the view model's chat or its messages value is null.
         * chatObj is not read.
         */
        fun getLastMessageDate(chatID: String, chatObj: RawChat): Date {
            return if (MainViewModel.CurrentInstance()
                .chat!!.messagesLiveData.value!![chatID]
                ?.isNotEmpty() == true
            ) {
                val lastMessageList = MainViewModel.CurrentInstance()
                    .chat!!.messagesLiveData.value!![chatID]
                val lastMessage = lastMessageList!![lastMessageList.size - 1]
                lastMessage.createdAt
            } else {
                // A chat with no messages loaded dates from now, so it sorts ahead of every chat
                // with older messages.
                DateTime.now().toDate()
            }
        }

        /**
         * The TreeMap's comparator looks up dates by key in the given map, so every key put into
         * the result must also be in that map. A null map gives an empty sorted map.
         */
        fun sortChatsByDate(map: NavigableMap<String, RawChat>?):
            SortedMap<String, RawChat> {
            return Collections.synchronizedSortedMap(TreeMap<String, RawChat>(DateComparator(map))).also {
                if (map != null) {
                    it.putAll(map)
                }
            }
        }

        // Newest last message first; never reports equality so no chat is dropped
        internal class DateComparator(private val chats: NavigableMap<String, RawChat>?) :
            Comparator<String> {
            /**
             * Example: chat A's last message is at 10:00 and chat B's at 11:00, so compare(A, B)
             * is +1 and B sorts first. If both are at 10:00, the result is +1 and the chat
             * inserted later goes after the one already in the map.
             */
            override fun compare(chatId1: String, chatId2: String): Int {
                val date1: Date = getLastMessageDate(chatId1, chats!![chatId1]!!)
                val date2: Date = getLastMessageDate(chatId2, chats[chatId2]!!)
                // Arguments are swapped for newest first. If chatId2 is newer, the result is
                // positive and chatId1 sorts after chatId2.
                val result = date2.compareTo(date1)
                return if (result == 0) {+1} else {result}
            }
        }
    }
}

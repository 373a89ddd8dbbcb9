/*
 * Shows a list of user profiles in a RecyclerView, one card per profile, and handles the actions
 * on each card. onBindViewHolder calls unbind() and then bind(), so each holder drops its
 * observers on the previous profile before it registers observers on the chat map, the location
 * stream and the new profile's image URI. The start-chat button first looks for a chat already
 * tied to the profile's session. If there is one, it opens that chat; a non-premium user who has
 * reached the start limit gets a wait popup; otherwise a popup opens for writing a first message.
 * Adapters come only from Factory.create, which hands back a weak reference.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.firebase.geofire.GeoLocation
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.lang.ref.WeakReference
import java.util.NavigableMap
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.dialogs.showChatLimitPopup
import uk.co.dalvebex.wild.Messaging.dialogs.showReportDialog
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags
import uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.maps.LocateUserActivity
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.PremiumActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.firebase.DistanceLabels
import uk.co.dalvebex.wild.firebase.ImageSource
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.firebase.UserProfile
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.ui.main.FirebaseChat.ChatIO
import uk.co.dalvebex.wild.ui.premium.PromptUpgradeActivity
import uk.co.dalvebex.wild.BlockedUsersStore
import uk.co.dalvebex.wild.ItemSorter
import uk.co.dalvebex.wild.UserProperties

/**
 * The constructor is private, so instances come from Factory.create. The listener is also the key
 * that create uses to decide whether to reuse an adapter.
 */
class ProfileAdapter private constructor(
    list: List<UserProfile>?,
    private val listener: ProfilesFragment.ProfileSelectionListener?,
    private val chatModel: MainViewModel
) : RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>() {
    /**
     * Set in onCreateViewHolder before each holder is built, so every holder's analytics!! call
     * finds it filled. It holds the instance for the context of the last inflated view.
     */
    private var analytics: FirebaseAnalytics? = null

    /**
     * Public so other code can observe it; this class only ever sets it to true, each time a card
     * opens an existing chat.
     */
    @JvmField
    val pendingTrigger = ObservableBoolean()
    /**
     * getProfiles hands out this same list object, so a later setProfiles changes what an earlier
     * caller sees.
     */
    private val profiles: ArrayList<UserProfile> = ArrayList<UserProfile>()

    init {
        if (list != null) {
            profiles.addAll(list)
        }
    }


    fun getProfiles(): List<UserProfile> = profiles


    /**
     * Lists passed here go through ItemSorter.sortItems, while the constructor keeps the given list as
     * it is. Null leaves the adapter empty.
     */
    fun setProfiles(list: List<UserProfile>?) {
        profiles.clear()
        if (list != null) {
            profiles.addAll(ItemSorter.sortItems(list))
        }
        itemCount.toString()
        // The whole list is replaced, so every row is rebound rather than diffed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        // Must run before holder.profile changes, because unbind removes the image observer and
        // listener from whatever profile the holder still holds.
        holder.unbind()
        holder.profile = profiles[position]
        holder.bind(profiles[position])
        holder.setIsRecyclable(false)
        // The click reads holder.profile at tap time, so it reports whichever profile the holder
        // holds then. A null listener makes the tap do nothing.
        holder.mView.setOnClickListener {
            listener?.onProfileSelected(holder.profile)
        }
    }


    /**
     * Each call builds a fresh holder, and that holder's init registers its two observers at once.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_profile, parent, false)
        analytics = FirebaseAnalytics.getInstance(view.context)
        return ProfileViewHolder(view, chatModel)
    }

    // A holder is never recycled, so one taken off the list is dropped: it lets go of its observers.
    override fun onViewDetachedFromWindow(holder: ProfileViewHolder) {
        holder.unbind()
    }


    override fun getItemCount(): Int {
        profiles.size.toString()
        return profiles.size
    }

    /**
     * Each holder watches the chat map and the location stream so its chat icon and distance stay
     * current. bind() watches them again after unbind(), and also starts watching the profile's
     * image URI.
     */
    inner class ProfileViewHolder(val mView: View, private val _model: MainViewModel) : RecyclerView.ViewHolder(mView), UserProfile.Listener {

        /**
         * Points at the recipient's users node while the one-off analytics read in
         * sendFirstMessage is pending; the listener uses it to remove itself.
         */
        private var databaseRef: DatabaseReference? = null
        /**
         * Shows "userId : sessionID". It is also the anchor view for the chat-limit popup and the
         * text used in toString.
         */
        private val debugSessionText: TextView = mView.findViewById(R.id.debugtvSessionID)
        private val _image: ImageView
        private val startChatButton: ImageView
        private val flagButton: ImageView
        private val distanceText: TextView
        /**
         * Created once per holder, so the instance bind() registers is the same one unbind()
         * removes.
         */
        private val chatsObserver: Observer<NavigableMap<String, RawChat>>
        private val sourceIcon: ImageView
        private val locateButton: ImageView
        private val locationObserver: Observer<GeoLocation?>

        var profile: UserProfile? = null
        /**
         * Rebuilt on each bind() for the current profile and kept so that unbind() can remove it
         * from that profile's profileUri.
         */
        private var liveUri: Observer<Uri>? = null

        init {
            _image = mView.findViewById(R.id.profile_image)
            startChatButton = mView.findViewById(R.id.btnStartChat)
            flagButton = mView.findViewById(R.id.btnFlag)

            distanceText = mView.findViewById(R.id.tvRelativeDistance)
            sourceIcon = mView.findViewById(R.id.ivPicSource)
            startChatButton.setOnClickListener { view -> onStartChatClicked(view) }
            flagButton.setOnClickListener { view -> showFlagMenu(view) }

            // The emitted map is ignored; updateStartChatIcon reads the LiveData's current value
            // instead.
            chatsObserver = Observer {
                updateStartChatIcon()
            }
            // chatsLiveData must be non-null by the time a holder is built. LiveData keeps one
            // registration per observer, so the repeat in bind() adds no second callback.
            _model.chat.chatsLiveData!!.observeForever(chatsObserver)

            locateButton = mView.findViewById(R.id.btnLocateUser)

            // Returns at once here, because no profile is bound yet.
            updateStartChatIcon()

            // The emitted location is not used. The label is redrawn from profile.distance, or
            // blanked while no profile is bound.
            locationObserver = Observer { currentLocation ->
                if (profile == null) {
                    distanceText.text = ""
                } else {
                    distanceText.text = DistanceLabels.formatDistance(profile!!.distance)
                }
            }
            MainViewModel.observeGeoLocations().observeForever(locationObserver)

            // The flag is read once, when the holder is built, so a later change reaches only
            // holders created afterwards.
            if( RemoteFlags.advertiseLocateUser ) {
                locateButton.setOnClickListener {
                    // Non-premium users are sent to the upgrade screen, tagged with source
                    // "LocateUserBtn", instead of to the map.
                    if( !UserProperties.premium ) {
                        itemView.context.startActivity(Intent(
                            itemView.context,
                            PromptUpgradeActivity::class.java
                        ).apply {
                            putExtra("source", "LocateUserBtn")
                        })
                        return@setOnClickListener
                    }

                    // With no profile, or a profile with no location, the tap does nothing.
                    if (profile != null && profile!!.getLocation() != null) {
                        val lat = profile!!.getLocation()!!.latitude
                        val longitude = profile!!.getLocation()!!.longitude

                        itemView.context.startActivity(Intent(
                            itemView.context
                            , LocateUserActivity::class.java
                        ).apply {
                            putExtra("long", longitude)
                            putExtra("lat", lat)
                        })
                    }
                }
            } else {
                locateButton.visibility = View.GONE
            }
        }

        /**
         * The icon becomes ic_matched when any chat involves this profile's session and ic_like
         * otherwise. Before bind() it leaves the icon unchanged.
         */
        private fun updateStartChatIcon() {
            if (profile == null) {
                return
            }

            val existingKey = findExistingChatKey()
            if (existingKey != null) {
                startChatButton.setImageResource(R.drawable.ic_matched)
            } else {
                startChatButton.setImageResource(R.drawable.ic_like)
            }
        }

        /**
         * Blocks through BlockedUsersStore, then logs a BlockUser event carrying both the blocked
         * ID and the current user's ID.
         */
        private fun blockUser(userID: String) {
            BlockedUsersStore.blockUser(userID)

            val bundle = Bundle()
            bundle.putString("blockedID", userID)
            bundle.putString("myID", UserProperties.GetUserID())
            analytics!!.logEvent("BlockUser", bundle)
        }

        private fun showFlagMenu(view: View) {
            val popupMenu = PopupMenu(view.context, view)
            // Only the block item and the block-and-report item act. The listener returns false
            // for every item, so the click is left unconsumed.
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.mnuitm_blockuser -> {
                        blockUser(profile!!.getUserId())
                    }
                    R.id.mnuitm_block_report -> {
                        showReportDialog(
                            view.context
                            , profile!!.getUserId()
                            , profile!!.sessionID
                        )
                    }
                }
                false
            }

            popupMenu.inflate(R.menu.menu_flag)
            popupMenu.show()
        }

        /**
         * Takes one of three paths: open the chat already tied to this profile, stop at the
         * chat-limit popup, or show the first-message popup. A profile must be bound, because the
         * first statement dereferences it.
         */
        private fun onStartChatClicked(view: View) {
            "btnStartChatClicked: ${profile!!.sessionID}"

            val existingChatKey = findExistingChatKey()
            if (existingChatKey != null) {
                ChatIO.launchChat(view, existingChatKey)

                // ObservableBoolean.set notifies only when the value changes. The explicit
                // notifyChange makes watchers hear every open, even when the flag is already true.
                synchronized(pendingTrigger) {
                    pendingTrigger.set( true )
                    pendingTrigger.notifyChange()
                }
            } else {
                val rf = RemoteFlags
                // Premium users skip the limit, and a negative chatLimit turns it off.
                if (!UserProperties.premium && rf.chatLimit >= 0) {
                    val rateDateLimit =
                        DateTime.now().minusHours(rf.chatLimitPeriodHours.toInt())
                    // Collects the start times of chats begun within the last
                    // chatLimitPeriodHours. For example, with a 24-hour period at 18:00, it counts
                    // starts since 18:00 the day before.
                    val chatsStarted = MainViewModel.CurrentInstance().chat.getChatStartTimesAfter(rateDateLimit)

                    // The limit applies once the count reaches chatLimit, e.g. a limit of 3 with
                    // three starts in the window. The first returned start plus the period is
                    // taken as the moment a slot frees: with a 24-hour period, a first start at
                    // 09:00 yesterday frees a slot at 09:00 today.
                    if( chatsStarted.size >= rf.chatLimit ) {
                        val chatFreeDateTime = chatsStarted.first()
                            .plusHours( rf.chatLimitPeriodHours.toInt() )

                        // Worked example: 6,300,000 ms left gives hoursToWait 1.75, shown as 2
                        // hours: showChatLimitPopup shows the rounded hours alone when over 1, and
                        // the minutes from the fraction otherwise.
                        val durationToWaitMillis = chatFreeDateTime.millis - DateTime.now().millis
                        // The milliseconds are divided by 3,600,000 as a double, so the hours keep
                        // their fraction.
                        val hoursToWait = durationToWaitMillis / (1000 * 60 * 60.toDouble())
                        // Only the fractional part of the hours becomes minutes: 0.4 hours gives
                        // 24.
                        val minutesTowait = ((hoursToWait % 1) * 60).roundToLong()

                        val bundle = Bundle()
                        bundle.putInt("chatsStarted", chatsStarted.size)
                        bundle.putLong("durationToWaitMillis", durationToWaitMillis)
                        // The same bundle is logged under two event names.
                        analytics!!.logEvent("androidChatLimitDialogDisplayed", bundle)

                        analytics!!.logEvent("ayeb3_androidChatLimitDialogDisplayed", bundle)

                        // The popup is anchored on debugSessionText. Its first callback opens
                        // PremiumActivity tagged "promptChatLimit"; its second does nothing.
                        showChatLimitPopup( debugSessionText
                            , {
                                itemView.context.startActivity(Intent(
                                    itemView.context
                                    , PremiumActivity::class.java
                                ).apply {
                                    putExtra("source", "promptChatLimit")
                                })
                            }
                            , { }
                            , hoursToWait.roundToLong()
                            , minutesTowait )
                        // Stops here, so no first-message popup opens while the limit holds.
                        return
                    }
                }

                // Inflated from the application context with no parent, so the root's layout
                // attributes are not applied; the PopupWindow wraps the content instead.
                val inflater = MyApp.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layout = inflater.inflate(R.layout.popup_start_chat, null)
                // The last argument makes the popup focusable, which lets its text field take
                // keyboard input.
                val popup = PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)

                // The offset shrinks as density grows: densityDpi 320 gives -160 pixels and 160
                // gives -320. A negative y with Gravity.CENTER places the popup above centre.
                val popupY = (-50 * 1024.0 / MyApp.appContext.resources.displayMetrics.densityDpi).roundToInt()
                popup.showAtLocation(view, Gravity.CENTER, 0, popupY)
                popup.isOutsideTouchable = true
                popup.isTouchable = true
                popup.setBackgroundDrawable(null)
                popup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                popup.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED

                val tvMessage = layout.findViewById<TextView>(R.id.etFirstMessage)
                val sendBtn = layout.findViewById<View>(R.id.btnSendFirstChatMsg)

                // Both the send button and the Enter key go through sendFirstMessage.
                sendBtn.setOnClickListener { v: View -> sendFirstMessage(tvMessage, popup, view) }

                // Touches outside the popup are consumed while a message has been typed
                popup.setTouchInterceptor(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        // Coordinates are relative to the popup's own view, so anything below zero
                        // or past its size is outside. With an empty message, false is returned
                        // and the touch gets the popup's normal handling.
                        val outside: Boolean = event.x < 0 || event.x > v.width || event.y < 0 || event.y > v.height
                        return if (outside && tvMessage.text.isNotEmpty()) {
                            true
                        } else {
                            false
                        }
                    }
                })

                tvMessage.setImeActionLabel("Custom text", KeyEvent.KEYCODE_ENTER)
                tvMessage.setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                        // Only the key-down of Enter sends, so one press does not send twice.
                        // Other keys fall through to normal editing.
                        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            sendFirstMessage(tvMessage, popup, view)
                            return true
                        }
                        return false
                    }
                })

                val remainingChars = layout.findViewById<TextView>(R.id.tvRemainChars)
                tvMessage.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                        // Shows 120 minus the current length; for example, 20 characters leave
                        // 100. Nothing here stops the count from going below zero.
                        remainingChars?.text = (120 - charSequence.length).toString()
                    }

                    override fun afterTextChanged(editable: Editable) {}
                })

                val btnClose = layout.findViewById<ImageButton>(R.id.btnCloseStartNewChat)

                // Closes without sending, and the typed text goes with the popup.
                btnClose.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        popup.dismiss()
                    }
                })
            }
        }

        /**
         * Walks the chat map in key order and returns the first key whose chat names this
         * profile's session as initiator or recipient. Chats missing either session ID are
         * skipped. Both the map value and profile must be non-null, because the code asserts them.
         */
        private fun findExistingChatKey(): String? {
            val chatsKVPairs = _model.chat.chatsLiveData!!.value!!
            for ((key, chat) in chatsKVPairs) {
                if (chat.initiatorSessionID == null || chat.recipientSessionID == null) {
                    continue
                }
                if (chat.initiatorSessionID == profile!!.sessionID || chat.recipientSessionID == profile!!.sessionID) {
                    return key
                }
            }
            return null
        }

        /**
         * Called from bind() after profile is set; onUpdate runs only when the profile has a file.
         */
        private fun bindProfile() {
            debugSessionText.text = profile!!.getUserId() + " : " + profile!!.sessionID

            if (profile!!.getFile() != null) {
                onUpdate()
            }
        }

        /**
         * An empty message returns early and leaves the popup open. Otherwise the popup closes, a
         * chat is created from the current session to the profile's session and user ID, and the
         * recipient's users node is read once to log an InitiatedChat event.
         */
        private fun sendFirstMessage(
            messageText: TextView,
            popup: PopupWindow,
            view: View
        ) {
            val message = messageText.text.toString()
            if (message.isEmpty()) return

            popup.dismiss()

            val chatModel = _model.chat
            // SessionData must hold a value by the time a message is sent.
            val session = _model.SessionData.value!!

            chatModel.createChat(session.sessionId, profile!!.sessionID, profile!!.getUserId(), view, message)

            val genderListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val gender = dataSnapshot.child("gender").value as String?
                    val genderSeeking = dataSnapshot.child("genderSeeking").value as String?

                    val bundle = Bundle()
                    bundle.putString("gender", gender)
                    bundle.putString("gender_seeking", genderSeeking)
                    bundle.putString("message", message)
                    analytics!!.logEvent("InitiatedChat", bundle)

                    // Removing itself after the first snapshot turns the value listener into a
                    // single read.
                    databaseRef!!.removeEventListener(this)
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }

            // Stored in the field because the listener above refers to databaseRef, not to a local
            // variable.
            databaseRef = FirebaseDatabase.getInstance().reference
                .child("users")
                .child(profile!!.getUserId())

            databaseRef!!.addValueEventListener(genderListener)
            Bundle()
        }

        override fun onUpdate() {
        }

        /**
         * The chat and location observers are removed on every call, and LiveData ignores removing
         * an observer it does not hold. The image observer and the profile listener are removed
         * only once a bind() has set liveUri, and only from the profile still held.
         */
        fun unbind() {
            if( chatsObserver != null ) {
                if( _model.chat.chatsLiveData != null ) {
                    _model.chat.chatsLiveData!!.removeObserver( chatsObserver )
                }
            }

            if( locationObserver != null ) {
                if( MainViewModel.observeGeoLocations() != null ) {
                    MainViewModel.observeGeoLocations().removeObserver( locationObserver )
                }
            }

            if( liveUri != null ) {
                if( profile != null ) {
                    profile!!.profileUri.removeObserver( liveUri!! )
                    profile!!.removeListener(this)
                }
            }
        }

        /**
         * Order matters: the profile is set and listened to first, so the observers registered
         * next and updateStartChatIcon all see it. The distance is written at once rather than
         * waiting for the next location.
         */
        fun bind(_profile: UserProfile) {
            profile = _profile
            profile!!.addListener(this)
            _model.chat.chatsLiveData!!.observeForever(chatsObserver)
            MainViewModel.observeGeoLocations().observeForever(locationObserver)
            bindProfile()
            updateStartChatIcon()
            distanceText.text = DistanceLabels.formatDistance(profile!!.distance)

            // A new observer is built per bind, so unbind() can remove exactly the one tied to
            // this profile.
            liveUri = object : Observer<Uri> {
                override fun onChanged(uri: Uri?) {
                    // Null URIs are skipped. Glide loads with a placeholder and a centre crop.
                    // Both listener methods return false, so Glide still updates the ImageView
                    // itself, and only failures are logged.
                    if (uri != null && _image != null) {
                        try {
                            Glide.with(_image.context)
                                .load(uri)
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                        Log.e("MyProfileRecyclerView", "failed to load image with glide")
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any,
                                        target: Target<Drawable>,
                                        dataSource: DataSource,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        return false
                                    }
                                })
                                .placeholder(R.drawable.placeholder)
                                .centerCrop()
                                .into(_image)
                        } catch (ex: IllegalArgumentException) {
                        }
                    }
                }
            }

            // observeForever delivers the current URI right away if one is set, so the image
            // starts loading during bind().
            profile!!.profileUri.observeForever( liveUri!! )

            // Unknown sources hide the icon but still get the cross image
            var sourceImage = R.drawable.ic_cross
            // Camera and Gallery switch the icon; any other source that is not Unknown keeps the
            // cross.
            when (profile!!.imageSource) {
                ImageSource.Unknown -> sourceIcon.visibility = View.INVISIBLE
                ImageSource.Camera -> sourceImage = R.drawable.ic_camera
                ImageSource.Gallery -> sourceImage = R.drawable.ic_gallery
                else -> {}
            }
            sourceIcon.setImageResource(sourceImage)
        }

        /**
         * Appends the debug text, so log output shows which profile a holder displays.
         */
        override fun toString(): String {
            return super.toString() + " '" + debugSessionText.text + "'"
        }



    }

    /**
     * Only the first call for a listener builds an adapter. Later calls with the same listener return
     * the same reference and ignore their list and model; another listener, or an adapter already
     * collected, gets a new one.
     */
    companion object Factory {
        /**
         * Held weakly, so the adapter can be collected once nothing else references it.
         */
        private var instance: WeakReference<ProfileAdapter>? = null

        @JvmStatic
        fun create(list: List<UserProfile>?, listener: ProfilesFragment.ProfileSelectionListener, model: MainViewModel): WeakReference<ProfileAdapter>? {
            // Compares by identity. A missing or collected adapter gives null, which never matches
            // the non-null listener, so a new adapter is built.
            if (instance?.get()?.listener !== listener) {
                instance = WeakReference(ProfileAdapter(list, listener, model))
            }
            // Callers get the weak reference itself and must hold the adapter strongly to keep it
            // alive.
            return instance
        }
    }

}

/*
 * Holds the main screen's state. It follows the user's active session in the realtime database,
 * keeps the list of nearby profiles, the banner and labels driven by settings, and starts the
 * camera or gallery flow that produces a session image. Construction wires everything up: database
 * listeners, a one-second countdown timer, and observeForever observers that onCleared later
 * removes. Session image paths come from TempFiles keyed by lastSessionId, so uploads, file
 * creation and image loading all read that field after something else has set it. The companion
 * keeps a static current instance, image URI and location LiveData that static helpers reach
 * through CurrentInstance.
 */
package uk.co.dalvebex.wild.ui.login

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.firebase.geofire.GeoLocation
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import net.danlew.android.joda.JodaTimeAndroid

import uk.co.dalvebex.wild.CameraActivity
import uk.co.dalvebex.wild.ChatAds
import uk.co.dalvebex.wild.FirebaseTopicSubscriber
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.BlockedUsersStore
import uk.co.dalvebex.wild.RewardedAds
import uk.co.dalvebex.wild.TempFiles
import uk.co.dalvebex.wild.ToastUtils
import uk.co.dalvebex.wild.formatDuration
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.Messaging.Firebase.RawBanner
import uk.co.dalvebex.wild.Messaging.Settings
import uk.co.dalvebex.wild.Messaging.SettingsListener
import uk.co.dalvebex.wild.Messaging.dialogs.CameraPermission
import uk.co.dalvebex.wild.Messaging.dialogs.showCameraOrGalleryDialog
import uk.co.dalvebex.wild.Messaging.dialogs.showCancelSessionTimeDialog
import uk.co.dalvebex.wild.Messaging.dialogs.showPreviousSessionImagePopup
import uk.co.dalvebex.wild.Messaging.dialogs.showWatchAdCooldownPopup
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags
import uk.co.dalvebex.wild.Messaging.userstate.ForeignUserProperties
import uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device.DeviceVerifier
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.firebase.Session
import uk.co.dalvebex.wild.firebase.recordUserDetails
import uk.co.dalvebex.wild.firebase.UserProfile
import uk.co.dalvebex.wild.ui.main.FirebaseChat.ChatIO
import uk.co.dalvebex.wild.ui.main.MainActivity

/**
 * The coroutine context is Dispatchers.Main, so any coroutine launched from this scope without
 * another dispatcher runs on the main thread.
 */
class MainViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    private val tag: String="MainViewModel"
    /**
     * Posted false whenever the active-session lookup finishes, fails or the session is ended. It
     * is posted true only when a premium user chooses to reuse the previous image.
     */
    val cameraReady = MutableLiveData<Boolean>()
    /**
     * Refreshed once a second by the timer from SessionData's formattedRemaining. It keeps its
     * last text while SessionData is null.
     */
    val remainingTime = MutableLiveData<String>()
    /**
     * Null means no running session. onTakeSelfieClick treats a non-null value as a request to end
     * the session instead of starting one.
     */
    val SessionData = MutableLiveData<Session>()
    private var timer: Timer? = null
    val banner = MutableLiveData<String>()
    val userId = MutableLiveData<String>()
    /**
     * Set true when a stored session starts loading or an upload starts. It is cleared by
     * loadSessionImage's success, the upload task's onPostExecute, or endSession.
     */
    val loading = MutableLiveData<Boolean>()

    val optionsEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val loadingIndicator: ObservableBoolean = ObservableBoolean()
    private val sessionStarting = MutableLiveData<Boolean>()
    val uploadProgress = MutableLiveData<Int>()

    val postForLabel = MutableLiveData<String>()
    val bannerVisible = MutableLiveData<Boolean>()
    val title = MutableLiveData<String>()
    val isSubscribed = MutableLiveData<Boolean>()
    val label = MutableLiveData<String>()
    /**
     * addProfile and removeProfilesByUser change this list in place and post the same list
     * instance back.
     */
    val profiles = MutableLiveData<ArrayList<UserProfile>>()
    /**
     * False only for a non-null empty profile list, and true otherwise. profilesObserver keeps it
     * in step with profiles.
     */
    val profileListObservable = ObservableBoolean(false)
    lateinit var blockedUsersStore: BlockedUsersStore
        private set
    lateinit var chat: ChatIO
    /**
     * The observers are kept in fields so onCleared can pass the exact same instances to
     * removeObserver.
     */
    private val userRemovalObserver: Observer<HashMap<String, String>>
    private val profilesObserver: Observer<ArrayList<UserProfile>>
    private val analytics: FirebaseAnalytics
    lateinit var settings: Settings
        private set
    lateinit var ForeignUserProperties: ForeignUserProperties
    private lateinit var chatObserver: Observer<ConcurrentNavigableMap<String, RawChat>>
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    lateinit var DeviceVerification: DeviceVerifier

    init{
        // instanceCount only ever grows. instance is overwritten by each new view model, so
        // CurrentInstance returns the newest one until makeCurrent points it back.
        instanceCount++
        instance = this
        blockedUsersStore = BlockedUsersStore()
        chat = ChatIO(this)
        JodaTimeAndroid.init(application.applicationContext)
        recordUserDetails(UserProperties.GetUserID())
        loadLastSession()
        banner.value = "Initial"
        userId.value = UserProperties.GetUserID()
        sessionStarting.value = false
        loading.value = false
        timer = Timer()
        // The task runs on the Timer's own thread, which is why it uses postValue. It first runs
        // at delay 0 and then every 1000 ms.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // With no session it returns without posting, so remainingTime is not blanked when
                // a session ends.
                val session = SessionData.value ?: return
                remainingTime.postValue(session.formattedRemaining)
            }
        }, 0, 1000)
        FirebaseTopicSubscriber.subscribe(UserProperties.GetUserID())
        FirebaseTopicSubscriber.subscribe("PUSH_RC")
        // Each key of the blocked-users map is treated as a user ID whose profiles are dropped
        // from the list. The map's values are ignored.
        userRemovalObserver = object : Observer<HashMap<String,String>> {
            override fun onChanged(map: HashMap<String,String>) {
                map.keys.forEach { userID ->
                    removeProfilesByUser(userID)
                }
            }
        }

        blockedUsersStore.blockedUsers.observeForever(userRemovalObserver)

        profilesObserver = object : Observer<ArrayList<UserProfile>> {
            override fun onChanged(profileList: ArrayList<UserProfile>?) {
                // Case trace: an empty list sets false, a list with one profile sets true, and a
                // null list also sets true because the empty check needs a non-null list.
                if (profileList != null && profileList.size == 0) {
                    profileListObservable.set(false)
                } else {
                    profileListObservable.set(true)
                }
                // notifyChange fires the binding callbacks even when set did not change the
                // boolean, since ObservableBoolean.set only notifies on a change. The lock on
                // profileListObservable is the same one addProfile takes.
                synchronized(profileListObservable) {
                    profileListObservable.notifyChange()
                }
            }
        }
        profiles.observeForever(profilesObserver)
        analytics = FirebaseAnalytics.getInstance(MyApp.appContext)
        settings = Settings()
        // On every settings notification, the post-for label and the premium flag are recomputed
        // and posted.
        settings.listeners.add(object : SettingsListener {
            override fun onSettingsChanged() {
                refreshPostForLabel()

                isSubscribed.postValue(UserProperties.premium)
            }
        })
        // Every change under settings/v2 makes Settings re-read its values. Cancellation of this
        // listener is ignored.
        FirebaseDatabase.getInstance().reference.child("settings").child("v2").addValueEventListener(
                object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                    }
                    override fun onDataChange(snapshot: DataSnapshot) {
                        settings.refreshSettings()
                    }
                })
        // Computes the label once from Settings' current durationMins before any database value
        // has arrived.
        refreshPostForLabel()
        loadBanner()
        initDeviceVerification(MyApp.appContext)

        //raw chats to foreign user properties
        ForeignUserProperties = ForeignUserProperties()
        // For each chat, the other party is whichever ID is not the current user. For example, if
        // the current user is the initiator, the recipient's ID goes to processUser; otherwise the
        // initiator's does.
        chatObserver = object : Observer<ConcurrentNavigableMap<String,RawChat>> {
            override fun onChanged(chats: ConcurrentNavigableMap<String,RawChat>?) {
                if(chats != null && chats.values != null) {
                    for (chat in chats.values) {
                        val otherUserID = if (UserProperties.GetUserID() == chat.initiatorUserID) {
                            chat.recipientUserID
                        } else {
                            chat.initiatorUserID
                        }
                        ForeignUserProperties.processUser(otherUserID)
                    }
                }
            }
        }
        // If chatsLiveData is null, the chat observer is never registered, and onCleared skips
        // removing it for the same reason.
        val chatsLiveData = chat.chatsLiveData
        if(chatsLiveData != null) {
            chatsLiveData.observeForever(chatObserver)
        }

        // Premium state is posted once here and again on every settings change through the
        // listener above.
        isSubscribed.postValue(UserProperties.premium)
    }

    /**
     * Builds the PostFor string resource, a space, and formatDuration(settings.durationMins). It
     * uses postValue, so both init and the settings listener can call it from any thread.
     */
    private fun refreshPostForLabel(){
        var label = MyApp.appContext.getString(R.string.PostFor)
        label += " " + formatDuration(settings.durationMins)
        postForLabel.postValue(label)
    }

    private fun loadBanner(){
        // The listener stays registered for the life of the view model. Every change to the banner
        // node re-runs the parsing below.
        FirebaseDatabase.getInstance().reference.child("banner").addValueEventListener(  object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    val rawBanner = dataSnapshot.getValue(RawBanner::class.java)
                    // Destructuring follows RawBanner's component order: show, title, message. A
                    // null snapshot makes the !! throw, so the catch leaves the previous banner
                    // values in place.
                    val(show, title, message) = rawBanner!!

                    // The qualified name is needed because the title destructured above shadows
                    // the property.
                    this@MainViewModel.title.setValue(title)
                    label.setValue(message)
                    bannerVisible.setValue(show)
                    val bannerState = "Show banner: " + bannerVisible.value + " text: " + this@MainViewModel.title.value
                } catch (ex: Exception) {
                    //stay hidden and do nothing
                    Log.e("MainViewModel", "Problem with banner: " + ex.message)
                }

            }
        })
    }

    /**
     * Set by loadLastSession and uploadProfileImage. It is read by loadSessionImage,
     * createImageUri and UploadProfileTask to locate the session's image.
     */
    var lastSessionId: String? = null

    /**
     * Works in two levels. A listener on users/<id>/activeSessionID receives the active session
     * ID, and each non-null ID attaches a second listener on sessions/<id> that fills SessionData.
     */
    private fun loadLastSession(){
        val userID = UserProperties.GetUserID()
        FirebaseDatabase.getInstance().reference.child("users").child(userID).child("activeSessionID").addValueEventListener( object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The node must hold a string or be absent; any other type fails the cast.
                lastSessionId = dataSnapshot.value as String?
                if(lastSessionId == null){
                    // With no active session, only cameraReady is posted. SessionData is left as
                    // it was.
                    cameraReady.postValue(false)
                    return
                }
                val theSessionID = lastSessionId
                val attemptMessage = "Attempting to load last session with ID: " + theSessionID
                if(theSessionID != null){
                    val fb = FirebaseDatabase.getInstance()
                    // Each ID received attaches its own listener on sessions/<id>, and this class
                    // never removes any of them.
                    fb.getReference("sessions/" + lastSessionId).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                        }
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // A missing session node clears SessionData and leaves loading
                            // untouched. For example, endSession's removeValue leads here.
                            if (snapshot.value == null){
                                Log.e("MainViewModel", "Couldnt find session ID: " + theSessionID)
                                SessionData.postValue(null)
                                cameraReady.postValue(false)
                                return
                            }
                            // loading stays true until loadSessionImage gets a drawable ready
                            // and posts false.
                            loading.postValue(true)
                            val session = Session()
                            session.fromSnapshot(snapshot)
                            // setValue applies at once because Firebase Database delivers
                            // callbacks on the main thread, so SessionData is current before the
                            // banner text changes.
                            SessionData.setValue(session)
                            banner.setValue("Session: " + theSessionID)
                            cameraReady.postValue(false)
                        }
                    })
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                cameraReady.postValue(false)
            }
        })
    }

    private fun initDeviceVerification(context: Context){
        DeviceVerification = DeviceVerifier()
        DeviceVerification.initialize(context, "YOUR_API_KEY")
    }

    /**
     * owner must not be null; the !! throws otherwise.
     */
    fun bindChatToLifecycle(owner: LifecycleOwner?){
        chat.startObserving(owner!!)
    }

    fun makeCurrent() {
        instance = this
    }

    /**
     * Writes the companion's imageUri, which is shared by every instance.
     */
    fun setImageUri(uri: Uri?) {
        imageUri = uri
    }

    /**
     * Returns the same companion LiveData as observeGeoLocations, so all instances share one
     * location stream.
     */
    fun getGeoLocationData(): MutableLiveData<GeoLocation> {
        return geoLocations
    }

    companion object{
        private var instanceCount: Int = 0
        private var instance: MainViewModel? = null
        private var imageUri: Uri? = null

        /**
         * Returns the most recently constructed view model, or the main screen's once it is
         * resumed again (makeCurrent), so a closed chat screen's cleared one is not handed back.
         */
        fun CurrentInstance(): MainViewModel{
            if(instance == null){
                throw RuntimeException("MainViewModel not yet created")
            }
            return instance as MainViewModel
        }

        /**
         * Returns true once a download has started or the file is already cached, and false only
         * when an exception is thrown while setting up, such as a null sessionID reaching the !!.
         * isFinished is set true on cache hit, success and failure alike.
         */
        fun downloadSessionImage(sessionID: String?, isFinished: AtomicBoolean): Boolean{
            try {
                // The cache check compares the length of the path string, not the file's size. An
                // existing file skips the download.
                if(TempFiles.fileExists(sessionID) && TempFiles.getFilePath(sessionID).length > 5){
                    isFinished.set(true)
                    return true
                }
                // Creates the local file, exposes it as a content URI through the FileProvider
                // authority, and stores that in imageUri. It then downloads
                // UserProfileImages/<userID>/<sessionID> into the file.
                val file = TempFiles.createFile(sessionID)
                val vm = MainViewModel.CurrentInstance()
                vm.setImageUri(FileProvider.getUriForFile(MyApp.appContext,
                        "uk.co.dalvebex.wild.fileprovider",
                        file))
                val storageRef = FirebaseStorage.getInstance().reference
                val persistentFoldersRef = storageRef.child("UserProfileImages")
                val userFolderRef = persistentFoldersRef.child(UserProperties.GetUserID())
                val targetFileRef = userFolderRef.child(sessionID!!)
                val getFile = targetFileRef.getFile(file)
                getFile.addOnSuccessListener {
                    isFinished.set(true)
                }
                getFile.addOnFailureListener {
                    val failureMessage = "Couldnt download file: " + it.message
                    isFinished.set(true)
                }
                // Returning true only means the transfer began. Callers must wait on isFinished,
                // which does not tell success from failure.
                return true
            }
            catch(ex: Exception){
                return false
            }
        }

        private val geoLocations = MutableLiveData<GeoLocation>()
        fun observeGeoLocations(): MutableLiveData<GeoLocation> {
            return geoLocations
        }
        /**
         * Each failed load calls this method again right away, with no count or delay, until a
         * load succeeds or an exception stops it. A successful load clears the loading flag set
         * in loadLastSession.
         */
        fun loadSessionImage(theView: ImageView) {
            try {
                // Uses the current instance's lastSessionId. With no view model, instance!! throws
                // and the generic catch logs it.
                val imagePath = TempFiles.getFilePath(instance!!.lastSessionId)
                Glide.with(theView.context)
                        .load(Uri.fromFile(File(imagePath)))
                        .dontAnimate()
                        .placeholder(R.drawable.placeholder)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                loadSessionImage(theView)
                                Log.e("MainViewModel", "TryLoadImage failed. Retrying.")
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                // Clears loading on whichever view model is current when the image
                                // is ready. That may be a different one from the view model that
                                // set it in loadLastSession.
                                CurrentInstance().loading.postValue(false)
                                return false
                            }

                        }).into(theView)
            }
            catch(ex: IllegalArgumentException){
                //leave it to try again
            }
            catch(ex: Exception){
                Log.e("MainViewModel", "Major failure in TryLoadImage")
            }
        }
    }

    /**
     * On API 23 and above, this returns with a toast only when both fine and coarse location are
     * denied; either one granted is enough. The view's context must be an Activity, because
     * _activity!! is dereferenced once an app resolves the intent.
     */
    fun launchCamera(theView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplication<Application>(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
             && ContextCompat.checkSelfPermission(getApplication<Application>(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showLongToast(getApplication<Application>(), "No location permissions! Enable location permissions in phone settings to continue.")
            return
        }
        val intent = Intent(MyApp.appContext, CameraActivity::class.java)
        var _activity: Activity? = null
        if (theView.context is Activity) {
            _activity = theView.context as Activity
        }
        if (intent.resolveActivity(getApplication<Application>().applicationContext.packageManager) != null) {
            val mainHandler = Handler(_activity!!.mainLooper)
            val theActivity = _activity
            // Posting to the main looper starts CameraActivity after the current click handling
            // finishes. RESULT_FIRST_USER, which is 1, serves as the request code.
            mainHandler.post { theActivity.startActivityForResult(intent, Activity.RESULT_FIRST_USER) }

        }
    }

    /**
     * Every observeForever registered in init is removed here, and the countdown timer is
     * cancelled. Without this, those LiveData sources and the timer's thread would keep this view
     * model and its callbacks alive.
     */
    override fun onCleared() {
        super.onCleared()
        timer?.cancel()
        if (chat != null) {
            chat.stopObservingChats()
        }
        if (userRemovalObserver != null) {
            blockedUsersStore.blockedUsers.removeObserver(userRemovalObserver)
        }
        if (profilesObserver != null) {
            profiles.removeObserver(profilesObserver)
        }
        if (chatObserver != null) {
            val chatsLiveData = chat.chatsLiveData
            if(chatsLiveData != null) {
                chatsLiveData.removeObserver(chatObserver)
            }
        }
    }

    /**
     * Profiles are deduplicated by sessionID. For example, with [A(s1)] and a new B(s1), B is not
     * added, but notifyChange still fires and the unchanged list is posted again.
     */
    fun addProfile(profile: UserProfile) {
        var existingProfiles = profiles.value
        if(existingProfiles == null){
            // A null profiles value starts a new list, which is then posted with the first
            // profile.
            existingProfiles = ArrayList<UserProfile>()
        }
        for (existing in existingProfiles) {
            if (existing.sessionID == profile.sessionID) {
                synchronized(profileListObservable) {
                    //this triggers androidx.databinding.Observable.OnPropertyChangedCallback
                    profileListObservable.notifyChange()
                }
                profiles.postValue(existingProfiles)
                return
            }
        }
        existingProfiles.add(profile)
        profiles.postValue(existingProfiles)
    }

    /**
     * Throws before starting when there is no session ID. Otherwise it stores the ID in
     * lastSessionId, which the task reads instead of its parameter.
     */
    fun uploadProfileImage(session: Session?) {
        if(session == null || session.sessionId == null) {
            throw RuntimeException("_lastSessionID is null in ImageCaptured()")
        }
        lastSessionId = session.sessionId
        UploadProfileTask().execute(session)
    }
    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread.
     * All three post loading.
     */
    private inner class UploadProfileTask : AsyncTask<Session?, Void?, String?>() {
        override fun onPreExecute() {
            loading.postValue(true)
        }

        override fun doInBackground(vararg params: Session?): String? {
            // This posts loading on CurrentInstance, which can differ from the outer view model
            // that onPreExecute and onPostExecute update.
            val mainViewModel = MainViewModel.CurrentInstance()
            mainViewModel.loading.postValue(true)
            val session = params[0]
            val localSessionID = lastSessionId
            // Without a stored session ID, no upload starts and the task just finishes.
            if(localSessionID == null){
                return null
            }
            val userID = UserProperties.GetUserID()
            val debugConstructedString = "_lastSessionID: " + localSessionID + " UserID: " + userID
            val store: StorageReference? = FirebaseStorage.getInstance().reference.child("UserProfileImages").child(userID)
            if(store == null){
                throw RuntimeException("storageRef is null")
            }
            // Uploads the file at TempFiles.getCustomDirectoryUri to
            // UserProfileImages/<userID>/<sessionId>, the same path downloadSessionImage reads.
            val uploadTask = store.child(localSessionID).putFile(TempFiles.getCustomDirectoryUri())
            uploadTask.addOnSuccessListener {
                val loggedStringInner = ("File uploaded. UserID: " + lastSessionId + " SessionID: " + lastSessionId)
                // Marks the session as having an uploaded image and saves it, then forces progress
                // to 100.
                session?.imageUploaded = true
                session?.save(null)
                uploadProgress.postValue(100)
            }
            uploadTask.addOnProgressListener { taskSnapshot ->
                val intProgress = Math.round(taskSnapshot.bytesTransferred.toFloat() / taskSnapshot.totalByteCount * 100)

                uploadProgress.postValue(intProgress)
                val loggedStringInner3 = "Upload progress: " + intProgress
            }
            uploadTask.addOnPausedListener {
            }
            uploadTask.addOnCanceledListener {
            }
            uploadTask.addOnFailureListener {
                val loggedStringFailed = "Profile upload failed"
                Log.e("MainViewModel", loggedStringFailed)
            }
            // doInBackground only starts the upload and returns at once, so onPostExecute clears
            // loading while bytes are still moving. Completion shows up as uploadProgress
            // reaching 100 in the success listener.
            return "Upload is async anyway, this was pointless"
        }

        override fun onPostExecute(result: String?) {
            loading.postValue(false)
        }

    }

    /**
     * Matches profiles on getUserId and posts the list even when nothing was removed.
     */
    fun removeProfilesByUser(userID: String){
        if(profiles.value == null){
            return
        }
        val existingProfiles = profiles.value!!
        val userProfiles = ArrayList<UserProfile>()
        //collect the profiles to remove in a second array since you cant modify a list while iterating it
        for(profile in existingProfiles){
            if(profile.getUserId() == userID){
                userProfiles.add(profile)
            }
        }
        for(profile in userProfiles){
            existingProfiles.remove(profile)
        }
        profiles.postValue(existingProfiles)
    }

    /**
     * Returns early when there is no session or no remaining-time text. Non-premium users under
     * the remote minimum duration get a dialog instead.
     */
    fun endSession(theView: View?) {
        val initialSessionData = CurrentInstance().SessionData.value
        if (initialSessionData == null)
            return
        val formattedRemaining = initialSessionData.formattedRemaining
        if(formattedRemaining == null) {
            return
        }
        val minSeconds = RemoteFlags.minSessionDuration
        if(!UserProperties.premium && minSeconds > 0){
            val sessionData = CurrentInstance().SessionData.value
            if(sessionData == null){
                return
            }
            // Example: with minSessionDuration 300 and 120000 ms elapsed, 180000 ms remain. The
            // dialog shows 180 seconds and nothing is deleted.
            val remainingMS = (minSeconds * 1000) - sessionData.elapsedMillis
            if(remainingMS > 0){
                if(theView != null && theView.context != null){
                    showCancelSessionTimeDialog(theView.context, remainingMS.toInt() / 1000)
                }
                return
            }
        }

        // Deletes the session node, the user's activeSessionID and their location entry. Removing
        // activeSessionID fires loadLastSession's listener, which posts cameraReady false.
        val fb = FirebaseDatabase.getInstance()
        val sessionsRef = fb.reference.child("sessions")
        val activeSession = CurrentInstance().SessionData.value!!
        sessionsRef.child(activeSession.sessionId).removeValue()
        FirebaseDatabase.getInstance().reference.child("users").child(UserProperties.GetUserID()).child("activeSessionID").removeValue()
        FirebaseDatabase.getInstance().reference.child("userLocations").child(UserProperties.GetUserID()).removeValue()
        // Clears the LiveData through CurrentInstance and stops the geo query, so the screen shows
        // no session even before the database listeners report the deletion.
        CurrentInstance().loading.postValue(false)
        CurrentInstance().SessionData.postValue(null)
        CurrentInstance().cameraReady.postValue(false)
        LocationTracker.removeGeoQuery()

        //Manual End Analytics
        val params = Bundle()
        // The remaining time was read before deletion, so the event records how much time was left
        // when the user ended the session.
        params.putString("RemainingTime", formattedRemaining)
        analytics.logEvent("ManualEndSession", params)
    }

    /**
     * Ends a running session if there is one. Otherwise it checks the Activity context and camera
     * permission, then picks the premium reuse, ad or plain capture path, each leading to
     * takePicture or a reused image.
     */
    fun onTakeSelfieClick(theView: View) {

        //If there is a running session this is basically a cancel button
        if (SessionData.value != null) {
            endSession(theView)
            return
        }
        analytics.logEvent("MainViewModel_TakeSelfieClicked", null)

        var _activity: Activity? = null
        if (theView.context is Activity) {
            _activity = theView.context as Activity
        } else {
            ToastUtils.showShortToast(theView.context, "Something has gone wrong..")
            return
        }
        val theActivity: Activity = _activity
        // The first check passes a null context. After requesting, it checks again with the app
        // context and returns if permission is still missing.
        if(!CameraPermission.isCameraPermissionGranted(null)){
            CameraPermission.requestCameraPermission(theActivity)
            if(!CameraPermission.isCameraPermissionGranted(theActivity.applicationContext)){
                ToastUtils.showShortToast(theActivity.applicationContext, "No camera permissions!")
                return
            }
        }

        // Whether gallery capture is offered depends on the gender-specific setting. When it is
        // off, the camera starts directly; when it is on, a dialog offers the camera or a chooser.
        val takePicture = {
            val enableGalleryCapture = if (UserProperties.gender === Gender.male) {
                settings.isGalleryMenEnabled
            } else {
                settings.isGalleryWomenEnabled
            }

            if (!enableGalleryCapture) {
                launchCamera(theView)
            } else if (enableGalleryCapture) {
                showCameraOrGalleryDialog(theActivity,{
                    launchCamera(theView)
                }, {

                    banner.setValue("HELLO")
                    if(instance == null)
                        throw RuntimeException("hello")
                    // If a session started while the dialog was open, the second option ends it
                    // instead of capturing.
                    if (SessionData.value == null) {
                        // Creates the lastSessionId file and URI, while the capture intent writes
                        // to TempFiles.getFullImageUri.
                        createImageUri(getApplication())
                        val photoURI = TempFiles.getFullImageUri()
                        getApplication<Application>().grantUriPermission("uk.co.dalvebex.wild.fileprovider", photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        getApplication<Application>().grantUriPermission("uk.co.dalvebex.wild.fileprovider", photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        getApplication<Application>().grantUriPermission("uk.co.dalvebex.wild.fileprovider", photoURI, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        getApplication<Application>().grantUriPermission("uk.co.dalvebex.wild.fileprovider", photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // The capture app writes the photo to photoURI. The extras ask for the
                        // front camera.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
                        takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                        takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)


                        // The GET_CONTENT image intent is added as an initial intent, so the
                        // chooser lists both the camera and the gallery.
                        var pickIntent: Intent? = null
                        if (enableGalleryCapture) {
                            pickIntent = Intent()
                            pickIntent.setType("image/*")
                            pickIntent.setAction(Intent.ACTION_GET_CONTENT)
                            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            Intent(Intent.ACTION_PICK, uri).type = "image/*"
                        }
                        val chooser = Intent.createChooser(takePictureIntent, MyApp.appContext.getString(R.string.PickProfileIntentPrompt))
                        if (pickIntent != null) {
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
                        }


                        // Starts the chooser only when some app can handle image capture, posted
                        // to the main looper.
                        if (takePictureIntent.resolveActivity(getApplication<Application>().applicationContext.packageManager) != null) {
                            val mainHandler = Handler(theActivity.mainLooper)
                            mainHandler.post { theActivity.startActivityForResult(chooser, Activity.RESULT_FIRST_USER) }

                        }

                    }
                    else {
                        endSession(theView)
                    }
                })
            }
        }

        if (UserProperties.premium) {
            // A previous image counts as reusable only when the full image file exists and is
            // longer than 10 bytes.
            if(TempFiles.getFullImageFile().exists() && TempFiles.getFullImageFile().length() > 10){
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                showPreviousSessionImagePopup(theView, {

                    if (takePictureIntent.resolveActivity(getApplication<Application>().applicationContext.packageManager) != null) {
                        val mainHandler = Handler(theActivity.mainLooper)

                        // The activity must be a MainActivity. It is handed a result with request
                        // code RESULT_FIRST_USER + 2, which is 3, with RESULT_OK and no data,
                        // without starting another activity.
                        val theActivity = theActivity as MainActivity
                        cameraReady.postValue(true)
                        theActivity.onActivityResult(Activity.RESULT_FIRST_USER + 2, Activity.RESULT_OK, null)

                    }

                }, {
                    takePicture()
                })
            }
            else {
                takePicture()
            }
        } else  {
            // Non-premium users without a subscription take a picture directly.
            if(!RewardedAds.hasSubscription(theView.context)) {
                takePicture()
            }
            else {
                if(RewardedAds.isAdFreeActive()){
                    //If ad is on cooldown
                    showWatchAdCooldownPopup(theView, {
                        // When the rewarded ad is loaded, takePicture runs as its callback;
                        // otherwise it runs at once.
                        if( RewardedAds.loadState.value == ChatAds.AdLoadState.Loaded){
                            RewardedAds.showRewardedAd(theActivity, takePicture)
                        } else{
                            takePicture()
                        }
                    }, {})
                }
                else{
                    //If not cooldown, !premium, and subscribed
                    takePicture()
                }
            }
        }
    }

    /**
     * Clears imageUri and always builds a new one. The file for lastSessionId is created if
     * missing, and createNewFile returning false or an IOException still leads to a URI for the
     * same path.
     */
    fun createImageUri(application: Application): Uri? {
            imageUri = null
            if(imageUri == null) {
                val tempFileName = TempFiles.getFilePath(lastSessionId)
                val path = File(tempFileName)
                val fileSuccess: Boolean
                try {
                    fileSuccess = path.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                    val s = "FAILED CREATE FILE: " + e.message
                }

                imageUri = FileProvider.getUriForFile(getApplication<Application>(),
                        "uk.co.dalvebex.wild.fileprovider",
                        path)

                val s = path.path
            }
        // The URI is also kept in the companion's imageUri, shared by every instance.
        return imageUri
    }
}

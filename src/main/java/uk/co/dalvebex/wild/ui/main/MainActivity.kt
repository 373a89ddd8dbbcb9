package uk.co.dalvebex.wild.ui.main

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.firebase.geofire.GeoLocation
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.concurrent.ConcurrentNavigableMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import uk.co.dalvebex.wild.BanActivity
import uk.co.dalvebex.wild.ChatAds
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.NetworkChangeReceiver
import uk.co.dalvebex.wild.NoInternetActivity
import uk.co.dalvebex.wild.PremiumActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.SingleEventLiveData
import uk.co.dalvebex.wild.ViewIds
import uk.co.dalvebex.wild.Messaging.ChatExtensions
import uk.co.dalvebex.wild.Messaging.MessageDetails
import uk.co.dalvebex.wild.Messaging.Preferences
import uk.co.dalvebex.wild.Messaging.RawSettings
import uk.co.dalvebex.wild.Messaging.Settings
import uk.co.dalvebex.wild.Messaging.awaitValue
import uk.co.dalvebex.wild.Messaging.Firebase.RawUserBan
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags
import uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device.DeviceChecks
import uk.co.dalvebex.wild.binding.MainBinding
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.firebase.Session
import uk.co.dalvebex.wild.firebase.UserProfile
import uk.co.dalvebex.wild.services.MessagingService
import uk.co.dalvebex.wild.ui.GenderPreferenceActivity
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.UserProperties

class MainActivity : AppCompatActivity(), CoroutineScope by MainScope(), ProfilesFragment.ProfileSelectionListener, NetworkChangeReceiver.ConnectivityListener {
    private var retryCount: Int = 0
    private var selectedTab: TabLayout.Tab? = null
    private var badge: BadgeDrawable? = null
    private var pagerAdapter: MainPagerAdapter? = null
    private var toastMessages = SingleEventLiveData<String>()
    private lateinit var viewModel: MainViewModel
    private lateinit var analytics: FirebaseAnalytics

    var viewPager: ViewPager? = null
        private set

    private var networkReceiver: NetworkChangeReceiver? = null
    private var messageListener: MessagingService.MessageListener? = null

    // Location / GeoQuery / Proximity alert
    private var locationTracker: LocationTracker? = null

    private fun updateTabBadge() {
        badge?.setVisible(false)
        val tabLayout = findViewById<TabLayout>(ViewIds.chatsTabLayout)
        // Index 1 is used while the session value is null, and index 2 once a session exists.
        // Before that, the previous tab's badge handle is passed false so the old tab does not
        // keep its state.
        selectedTab = tabLayout.getTabAt(if (viewModel.SessionData?.value == null) 1 else 2)
        badge = selectedTab?.orCreateBadge
    }

    fun refreshFragments() {
        pagerAdapter?.notifyDataSetChanged()
    }

    fun bannerClick(v: View) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.label?.value))
            startActivity(i)
        } catch (e: Exception) {
            // A link without a scheme finds no activity to handle ACTION_VIEW and ends up in this
            // catch.
            Log.e("MainActivity ", "Probably caused by forgetting http://  :: ${e.message}")
        }
    }

    override fun onDisconnected() {
        // The intent is started from the application context rather than an activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        val intent = Intent(MyApp.appContext, NoInternetActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MyApp.appContext.startActivity(intent)
    }

    /**
     * If an internet connection becomes established
     * whilst the NoInternetActivity is open
     * Then we should close it.
     */
    override fun onConnected() {
        // instance is null when NoInternetActivity is not open, and then nothing is finished.
        NoInternetActivity.instance?.finish()
    }

    companion object {
        private const val TAG = "MainActivity"
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            when (requestCode) {
                // The activity is recreated for this request code whatever the resultCode is. The
                // result is still passed to super and to the fragments.
                SessionFragment.PREFERENCES_REQUEST_CODE -> recreate()
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
        super.onActivityResult(requestCode, resultCode, data)

        // Each fragment gets the result inside its own try, so an exception in one fragment does
        // not stop the others.
        supportFragmentManager.fragments.forEach {
            try {
                it.onActivityResult(requestCode, resultCode, data)
            } catch (ex: Exception) {
                Log.e(TAG, ex.message ?: "exception without message")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (ChatAds.isAdEnabled(this)) {
            ChatAds.initAds(this)
        }

        // The stored mode defaults to day (false). It is applied before the layout is inflated, so
        // the first inflation uses the chosen theme.
        val isNightModeOn = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean("night_mode_on", false)
        AppCompatDelegate.setDefaultNightMode(if (isNightModeOn) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        delegate.applyDayNight()

        analytics = FirebaseAnalytics.getInstance(this)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (RemoteFlags.emulatorDetection) {
            DeviceChecks.configureEmulatorDetection(this)
        }

        val binding = DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.activity_main) as MainBinding

        // Bind approach to ViewModel data
        binding.setViewModel(viewModel)
        binding.lifecycleOwner = this

        pagerAdapter = MainPagerAdapter(supportFragmentManager, this)

        viewPager = findViewById(R.id.viewPager)
        viewPager!!.adapter = pagerAdapter
        // Start observing the session. Observed before the badge's session observer below, so the
        // pager has rebuilt its tabs when that observer looks for the chats tab.
        pagerAdapter!!.observeSession(viewModel, this)

        viewModel.bindChatToLifecycle(this)

        // Load settings from Firebase
        viewModel.settings.settingsReference().addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    val settings = snapshot.getValue(RawSettings::class.java)
                    getViewModel(this@MainActivity).settings.saveSettings(settings!!)
                    getViewModel(this@MainActivity).profiles.setValue(ArrayList())

                    // Settings are saved first, so rangeKM here already reflects the settings just
                    // loaded. The location is refreshed only when one is already known.
                    if (MainViewModel.observeGeoLocations().value != null) {
                        val geoLocation = MainViewModel.observeGeoLocations().value
                        val range = getViewModel(this@MainActivity).settings.rangeKM
                        LocationTracker.refreshLocation(geoLocation, range)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to read settings")
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        // Keep the geo query in step with the current location and range
        MainViewModel.observeGeoLocations().observe(this, Observer {
            // The geo query is rebuilt with the latest location and current range on each location
            // change.
            LocationTracker.updateGeoQuery(MainViewModel.observeGeoLocations().value, viewModel.settings.rangeKM)
        })

        LocationTracker.requestLocationPermission(this)

        if (LocationTracker.active) {
            LocationTracker.showLocationError(this)

            if (locationTracker == null) {
                locationTracker = LocationTracker(viewModel.settings.rangeKM, this, this)
                locationTracker!!.nearbyLocation.observe(this, object : Observer<GeoLocation?> {
                    override fun onChanged(geoLocation: GeoLocation?) {
                        MainViewModel.observeGeoLocations().postValue(geoLocation)
                    }
                })
            }
        }

        MessagingService.addListener(object : MessagingService.MessageListener {
            override fun onMessage(details: MessageDetails) {
                if (details.isFromOpenChat()) {
                    return
                }
                // A data-only push has nothing to show; a tag is optional, and one containing
                // "InYourArea" never produces a toast.
                val notification = details.notification ?: return
                if (notification.tag?.contains("InYourArea") == true) {
                    return
                }
                val openChatId = MainViewModel.CurrentInstance().chat.currentChatId
                // Both ids must be non-null. Two nulls must not count as a match.
                if (details.getChatId() != null && openChatId != null && details.getChatId() == openChatId) { //Don't notify if from open chat
                    return
                }
                // The listener may be called off the main thread, so the toast is built and shown
                // through runOnUiThread.
                runOnUiThread {
                    val toast = Toast.makeText(applicationContext, notification.body, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
                    toast.show()
                }
            }
        }.also { messageListener = it })

        // This runs in GlobalScope, so the cancel() in onDestroy does not stop it.
        GlobalScope.launch {
            val ref = FirebaseDatabase.getInstance().getReference("users").child(UserProperties.GetUserID())

            val userSnapshot = ref.awaitValue()
            // If either gender field is missing, the gender preference screen opens in "me" mode.
            if (!userSnapshot.hasChild("gender") || !userSnapshot.hasChild("genderSeeking")) {
                val i = Intent(applicationContext, GenderPreferenceActivity::class.java)
                        .putExtra("MODE", "me")
                startActivity(i)
            }
        }

        toastMessages.observe(this, object : Observer<String?> {
            override fun onChanged(message: String?) {
            }
        })

        GlobalScope.launch {
            // The chatID extra is cast to String. A chat found expired posts the expiry message to
            // toastMessages.
            intent?.extras?.get("chatID")?.let { it as String
                if (getViewModel(this@MainActivity).chat.isChatExpired(it)) {
                    getToastMessages(this@MainActivity).postValue(MyApp.appContext.getString(R.string.ThisChatExpired))
                }
            }
        }

        Preferences.launchSettingsUpdate()

        PlayBilling.initialize(this)

        if (Settings().isAutoSessionBoostEnabled) {
            viewModel.SessionData?.observe(this, object : Observer<Session?> {
                override fun onChanged(session: Session?) {
                    viewModel?.SessionData?.removeObserver(this)
                    if (session != null) {
                        // Expiry is scheduled only for a non-null session.
                        ChatExtensions.scheduleSessionExpiry(this@MainActivity, session)
                    }
                }
            })
        }

        val instance = FirebaseDatabase.getInstance()

        instance.reference
                .child("bannedUsers")
                .child(UserProperties.GetUserID())
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val ban = snapshot.getValue(RawUserBan::class.java)

                        if (ban != null) {
                            // A ban whose end time has already passed is ignored. Only a ban still
                            // running opens BanActivity.
                            if (ban.BannedUntilDT().isBeforeNow) return

                            val i = Intent(applicationContext, BanActivity::class.java)
                            // CLEAR_TASK with NEW_TASK removes this activity's task, so Back from
                            // the ban screen cannot return here.
                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            i.putExtra("BanInfo", ban)

                            startActivity(i)
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {}
                })

        viewModel.SessionData?.observe(this, object : Observer<Session?> {
            override fun onChanged(session: Session?) {
                // The old badge's visibility is read before refreshTabBadge replaces the badge,
                // then copied onto the new one. If no badge existed yet, isVisible is null and
                // nothing is copied.
                val isVisible = getBadge(this@MainActivity)?.isVisible
                refreshTabBadge(this@MainActivity)
                getBadge(this@MainActivity)?.let { badge -> isVisible?.let { badge.setVisible(it) } }
            }
        })

        viewModel?.let {
            DeviceChecks.runVerificationIfDue(it.DeviceVerification, RemoteFlags.maxDeviceVerificationFrequencyMins,this)
        }
    }

    private fun refreshTabBadge(activity: MainActivity) {
        activity.updateTabBadge()
    }

    private fun getBadge(activity: MainActivity): BadgeDrawable? {
        return activity.badge
    }

    override fun onDestroy() {
        super.onDestroy()

        // This cancels only coroutines started in this activity's MainScope.
        cancel()
        MessagingService.removeListener(messageListener)
    }

    private fun getViewModel(activity: MainActivity): MainViewModel {
        return activity.viewModel
    }

    private fun getToastMessages(activity: MainActivity): SingleEventLiveData<String> {
        return activity.toastMessages
    }

    override fun onProfileSelected(userProfile: UserProfile?) {
    }

    override fun onPause() {
        super.onPause()
        // The receiver is registered in onResume and unregistered here. Clearing the field keeps a
        // second onPause from unregistering it twice.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver)
            networkReceiver = null
        }

        if (locationTracker != null) {
            locationTracker!!.stopTracking()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults can be empty when the permission request is interrupted, so the length
        // check must come before reading index 0.
        if (requestCode == LocationTracker.permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewModel.loadingIndicator?.set(false)
                LocationTracker.showLocationError(this)

                // onCreate builds the same tracker when permission is already active. The null
                // guard lets only one of the two paths create it and attach the observer.
                if (locationTracker == null) {
                    locationTracker = LocationTracker(viewModel.settings.rangeKM, this, this)
                    locationTracker!!.nearbyLocation.observe(this, object : Observer<GeoLocation?> {
                        override fun onChanged(geoLocation: GeoLocation?) {
                            MainViewModel.observeGeoLocations().postValue(geoLocation)
                        }
                    })
                }
            } else {
                // After ten denied results in a row the request is no longer repeated, and the
                // loading indicator is set to true instead. Counting from zero, this allows ten
                // further requests on top of the one made in onCreate.
                if (retryCount < 10) {
                    LocationTracker.requestLocationPermission(this)
                    retryCount++
                } else {
                    viewModel.loadingIndicator?.set(true)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // A chat screen opened from here made its own view model the current one
        viewModel.makeCurrent()

        // A new receiver is created on every resume to pair with the unregister in onPause.
        networkReceiver = NetworkChangeReceiver()
        networkReceiver!!.setListener(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkReceiver, intentFilter)

        // Stop observing locations once a location and session are both known
        MainViewModel.observeGeoLocations().observe(this, object : Observer<GeoLocation?> {
            override fun onChanged(geoLocation: GeoLocation?) {
                if (geoLocation != null && getViewModel(this@MainActivity).SessionData.value != null) {
                    MainViewModel.observeGeoLocations().removeObserver(this)
                }
            }
        })

        // Tracking restarts with the current rangeKM, which may have changed while paused. It
        // pairs with stopTracking in onPause.
        if (locationTracker != null) {
            locationTracker!!.startTracking(viewModel.settings.rangeKM, this, this)
        }

        viewModel.chat.chatsLiveData?.observe(this, object : Observer<ConcurrentNavigableMap<String, RawChat>?> {
            override fun onChanged(chats: ConcurrentNavigableMap<String, RawChat>?) {
                refreshTabBadge(this@MainActivity)
                getBadge(this@MainActivity)?.let { badge ->
                    val hasUnread = if (chats!!.isEmpty()) false else chats.values.any { chat -> chat.Unread() }
                    badge.setVisible(hasUnread)
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        LocationTracker.removeGeoQuery()
    }

    fun turnUpHeatClick(v: View?) {
        analytics.logEvent("androidTurnUpHeatProfilesViewClicked", null)
        // The same click is logged under two event names.
        analytics.logEvent("a31c3_TurnUpHeatProfilesViewClicked", null)

        startActivity(Intent(v?.context, PremiumActivity::class.java).putExtra("source", "turnUpHeatBanner"))
    }
}

/*
 * Tracks the device's position, publishes it to a Firebase Realtime Database through GeoFire, and
 * keeps MainViewModel's list of nearby profiles in step with other users' stored positions. A fix
 * from the fused provider goes to locationData, and LocationObserver saves it under
 * "userLocations" through saveLocation. The user's own stored "l" coordinates come back through a
 * database listener into nearbyLocation, and NearbyLocationObserver passes them to updateGeoQuery.
 * That method starts either a GeoFire radius query or a listener on every stored user, and both
 * route users through handleKeyEntered, handleKeyExited and handleKeyMoved. The query and listener
 * state lives in the companion, is shared by every tracker, and is guarded by locking on
 * MyApp.appContext; refreshLocation must remove it before a new query can be built.
 */
package uk.co.dalvebex.wild

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.joda.time.DateTime
import org.joda.time.Seconds
import uk.co.dalvebex.wild.Messaging.BooleanResultListener
import uk.co.dalvebex.wild.Messaging.dialogs.showFatalLocationError
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags
import uk.co.dalvebex.wild.Messaging.shouldLoadProfile
import uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device.DeviceChecks
import uk.co.dalvebex.wild.firebase.SessionLoader
import uk.co.dalvebex.wild.ui.login.MainViewModel

/**
 * Constructing a tracker starts tracking at once through init. The GoogleApiClient callbacks are
 * empty here; fixes arrive through fusedClient's LocationCallback or through onLocationChanged.
 */
class LocationTracker(radius: Long, owner: LifecycleOwner?, context: Context) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Set to now on every fix. It starts ten years back so that, before the first fix, it reads as
     * long past.
     */
    private var lastUpdate = DateTime.now().minusYears(10)
    /**
     * Created only when the settings check fails even at high accuracy.
     */
    private var locationHelper: uk.co.dalvebex.wild.Messaging.userstate.GpsLocationTracker? = null
    private lateinit var fusedClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    /**
     * Every accepted fix is posted here, and LocationObserver saves it to the database.
     */
    private val locationData = MutableLiveData<GeoLocation>()
    /**
     * Fed from the user's own coordinates as stored in the database, not straight from the device,
     * so the geo query is centred on what was last saved.
     */
    val nearbyLocation = MutableLiveData<GeoLocation>()
    private lateinit var locationRequest: LocationRequest
    /**
     * Builds locationRequest and a fresh locationCallback but does not register them on the
     * success path; startTracking does that. With numUpdates at 1000 and a one-second interval,
     * the request ends after about 1000 seconds if updates arrive on schedule.
     */
    private fun requestLocationUpdates(priorityLevel: Int, context: Context) {
        locationRequest = LocationRequest.create()
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 500
        locationRequest.priority = priorityLevel
        locationRequest.numUpdates = 1000

        // A callback already requested is removed before it is replaced, so stopTracking removes
        // the one that runs.
        locationCallback?.let { fusedClient.removeLocationUpdates(it) }
        // Each batch may hold several locations, and each one is handled in order.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    // Because && binds tighter than ||, exactly one branch applies. From API 18
                    // the fix's own mock flag is read; below it, any ALLOW_MOCK_LOCATION value
                    // other than "0" counts as mock.
                    if (Build.VERSION.SDK_INT >= 18 && location.isFromMockProvider || Build.VERSION.SDK_INT < 18 && Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) != "0") {
                        // Reporting depends on the remote flag, and the fix is still posted
                        // afterwards in either case.
                        if (RemoteFlags.detectMockLocations) DeviceChecks.reportNaughtyList()
                    }
                    // postValue lets this run off the main thread; observers receive the latest
                    // value on the main thread.
                    locationData.postValue(GeoLocation(location.latitude, location.longitude))
                    lastUpdate = DateTime.now()
                    val message = "1Last update was: " + Seconds.secondsBetween(DateTime.now(), lastUpdate) + " secs"
                }
            }
        }
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        // The check is asynchronous. Its success listener does nothing because startTracking has
        // already registered updates.
        val task = LocationServices.getSettingsClient(MyApp.appContext).checkLocationSettings(builder.build())
        task.addOnSuccessListener { }
        task.addOnFailureListener { e ->
            // Retry once with high accuracy before falling back to the GPS helper
            if (priorityLevel != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                // Kept before the recursive call, which replaces locationCallback and removes the
                // old one from fusedClient.
                val requested = locationCallback
                // The recursive call asks for high accuracy. If that check fails as well, the else
                // branch runs, so there is at most one retry.
                requestLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY, context)
                // Updates already requested move to the new request and callback. Without a
                // location permission none were requested.
                if (requested != null && locationPermitted()) {
                    fusedClient.requestLocationUpdates(locationRequest, locationCallback, null)
                }
            } else {
                locationHelper = uk.co.dalvebex.wild.Messaging.userstate.GpsLocationTracker()
                // A false result from the GPS helper reaches handleSetupError with the settings
                // exception.
                if (locationHelper!!.requestGpsUpdates(context) == false) {
                    handleSetupError(e)
                }
            }
        }
    }

    /**
     * analytics is a companion lateinit, so each new tracker reassigns the shared instance;
     * logProfileVisibility needs it set.
     */
    init {
        startTracking(radius, owner, context)
        analytics = FirebaseAnalytics.getInstance(MyApp.appContext)
    }

    /**
     * Only the fused-provider callback and the GPS fallback's updates are removed. The LiveData
     * observers and the database listener added in startTracking stay attached.
     */
    fun stopTracking() {
        // The null check makes a second stopTracking call remove nothing.
        if (locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback!!)
            locationCallback = null
        }
        locationHelper?.stopGpsUpdates()
    }

    /** Fine or coarse location is granted; either lets the fused provider deliver updates. */
    private fun locationPermitted() =
        ContextCompat.checkSelfPermission(MyApp.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MyApp.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED

    /**
     * fusedClient must be assigned first, because requestLocationUpdates and its failure path call
     * through it.
     */
    fun startTracking(radius: Long, owner: LifecycleOwner?, context: Context) {
        fusedClient = LocationServices.getFusedLocationProviderClient(MyApp.appContext)
        requestLocationUpdates(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, context)
        // Without permission, the request and callback are built but nothing is registered: no
        // updates, no observers and no database listener.
        if (!locationPermitted()) return
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */)
        // Once permission is granted, a null owner throws here.
        locationData.observe(owner!!, LocationObserver())
        nearbyLocation.observe(owner, NearbyLocationObserver(radius))
        // A value already held is posted again, so LocationObserver saves it once more.
        if (locationData.value != null) {
            locationData.postValue(locationData.value)
        }
        // GeoFire stores each user's coordinates as a two-element list under "l". This listener
        // follows the current user's own entry.
        FirebaseDatabase.getInstance().reference.child("userLocations").child(UserProperties.GetUserID()).child("l").addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.e(Tag, error.message)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // Nothing is stored yet, so nearbyLocation is left unchanged.
                if (snapshot.value == null) return
                // Element 0 is latitude and element 1 is longitude. Reading them as Number accepts
                // both whole and fractional values, so [51, -0.12] becomes 51.0 and -0.12.
                nearbyLocation.postValue(GeoLocation(((snapshot.value as ArrayList<Number>)[0]).toDouble(),
                        ((snapshot.value as ArrayList<Number>)[1]).toDouble()))
            }

        })
    }

    override fun onConnected(bundle: Bundle?) { // Called when the client is connected to Google Play services
    }

    /**
     * Called when the client is disconnected from Google Play services
     * @param cause The cause for disconnection
     */
    override fun onConnectionSuspended(cause: Int) { // Called when the client is disconnected from Google Play services
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) { // Called when the client failed to connect to Google Play services
    }

    /**
     * Posts the fix the same way the fused callback does. The interval changes are written only to
     * the current locationRequest object.
     */
    override fun onLocationChanged(location: Location) {
        locationData.postValue(GeoLocation(location.latitude, location.longitude))
        locationRequest.interval = 30000
        locationRequest.fastestInterval = 10000
        lastUpdate = DateTime.now()
        val message = "2Last update was: " + Seconds.secondsBetween(DateTime.now(), lastUpdate) + " secs"

    }

    /**
     * A fix is saved only while MainViewModel holds session data; otherwise it is dropped.
     */
    class LocationObserver : Observer<GeoLocation> {
        override fun onChanged(location: GeoLocation?) {
            if (MainViewModel.CurrentInstance().SessionData.value != null) {
                saveLocation(UserProperties.GetUserID(), location)
            }
        }

    }

    /**
     * Each change calls updateGeoQuery, which does nothing while a query or listener already
     * exists, so later positions do not re-centre it; refreshLocation does that.
     */
    class NearbyLocationObserver(private val radius: Long) : Observer<GeoLocation> {
        override fun onChanged(location: GeoLocation?) {
            updateGeoQuery(location, radius)
        }

    }

    /**
     * State here is shared by every LocationTracker instance.
     */
    companion object {
        private const val Tag = "Location"
        /**
         * Set true only by requestLocationPermission, and only when both permissions are already
         * granted.
         */
        var active = false
        var permissionRequestCode = 2
        /**
         * Starts a day back so the first successful save is persisted at once.
         */
        private var lastPersisted = DateTime.now().minusDays(1)
        private lateinit var analytics: FirebaseAnalytics
        fun requestLocationPermission(activity: Activity) {
            try {
                if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
                    // The request code is permissionRequestCode, 2, and the result handler must
                    // match it. Only fine location is requested even when coarse alone is missing.
                    // active is set only when both are already granted.
                    ActivityCompat.requestPermissions(activity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            permissionRequestCode)
                } else active = true
            } catch (e: Exception) {
                // Any exception from the check or the request is only logged.
                Log.e("Location", e.message.orEmpty())
            }
        }

        /**
         * The fatal dialog appears only when both coarse and fine are denied. A null context
         * throws.
         */
        fun showLocationError(context: Context?) {
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                val fatalError = MyApp.appContext.getString(R.string.locationError)
                showFatalLocationError(context, fatalError)
            }
        }

        /**
         * Logs the user's gender settings once, on the first session after a recent install.
         */
        private fun logProfileVisibility() {
            // Guard so the event is considered only once per install.
            if (PreferenceStore.getIsFirstSessionSeeSomeoneCheckPerformed()) return
            if (UserProperties.getDateInstalled().isAfter(DateTime.now().minusMinutes(5))) {
                // App installed within the last five minutes
                val bundle = Bundle()
                bundle.putString("Gender", UserProperties.gender.toString())
                bundle.putString("GenderSeeking", UserProperties.genderSeeking.toString())
                analytics.logEvent("ProfileVisibleOnFirstSessionCreation", bundle)
            }
            // The flag is set whether or not the event was logged, so later sessions never log it.
            PreferenceStore.setIsFirstSessionSeeSomeoneCheckPerformed(true)
        }

        /**
         * Logs the failure, then sets the loading indicator and notifies its observers while
         * holding the indicator's own lock.
         */
        fun handleSetupError(e: Exception) {
            Log.e("Location", "Failed to setup location properly: " + e.message)
            synchronized(MainViewModel.CurrentInstance().loadingIndicator) {
                MainViewModel.CurrentInstance().loadingIndicator.set(true)
                MainViewModel.CurrentInstance().loadingIndicator.notifyChange()
            }
        }

        /**
         * These fields are read and replaced inside synchronized(MyApp.appContext) in
         * updateGeoQuery and removeGeoQuery. saveLocation also replaces geoFire, outside that
         * lock.
         */
        @Volatile
        private var geoFire: GeoFire? = null
        @Volatile
        private var geoQuery: GeoQuery? = null
        @Volatile
        private var geoListener: GeoQueryEventListener? = null
        @Volatile
        private var childListener: ChildEventListener? = null
        @Volatile
        private var userLocationsRef: DatabaseReference? = null
        /**
         * Radius picks the mode. With 1000, GeoFire queries around location at radius 1000.0,
         * which GeoFire treats as kilometres. With 5000, a child listener is attached to all of
         * "userLocations" and every stored user goes to handleKeyEntered with no distance filter.
         */
        fun updateGeoQuery(location: GeoLocation?, radius: Long) {
            synchronized(MyApp.appContext) {
                val database = FirebaseDatabase.getInstance()
                val ref = database.reference.child("userLocations")
                if (radius < 3000) {
                    if (geoFire == null) geoFire = GeoFire(ref)
                    // Only when no query exists, so a repeated call with the same radius does
                    // nothing.
                    if (geoQuery == null) {
                        geoQuery = geoFire!!.queryAtLocation(location, radius.toDouble())
                        // The profile list is cleared before the listener is added, so entries
                        // fired for the new query start from empty.
                        MainViewModel.CurrentInstance().profiles.setValue(ArrayList())
                        geoListener = GeoQueryListener()
                        geoQuery?.addGeoQueryEventListener(geoListener)
                    }
                }
                if (radius >= 3000 && childListener == null) {
                    childListener = object : ChildEventListener {
                        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                            // Each added child is parsed and handled on its own new thread.
                            Thread(object : Runnable {
                                override fun run() {
                                    val key = dataSnapshot.key
                                    try {
                                        // A missing coordinate makes !! throw, and the catch below
                                        // logs it and skips that user.
                                        val latitude = dataSnapshot.child("l").child("0").getValue(Double::class.java)!!
                                        val longitude = dataSnapshot.child("l").child("1").getValue(Double::class.java)!!
                                        val location = GeoLocation(latitude, longitude)
                                        handleKeyEntered(key, location)
                                    } catch (e: Exception) {
                                        Log.e(Tag, e.message.orEmpty())
                                    }
                                }
                            }).start()
                        }

                        // Changes are ignored in this mode, so other users' moves are not
                        // reflected until they are removed and added again.
                        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        }

                        // A removed user is treated like a user leaving the query area.
                        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                            handleKeyExited(dataSnapshot.key)
                        }

                        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                        }
                    }
                    userLocationsRef = FirebaseDatabase.getInstance().getReference("userLocations")
                    if (userLocationsRef != null && childListener != null) {
                        userLocationsRef!!.addChildEventListener(childListener!!)
                    }
                }
            }
        }

        /**
         * Each save replaces the shared geoFire with a new instance on the same "userLocations"
         * reference, which LocationSaver then uses.
         */
        fun saveLocation(key: String?, location: GeoLocation?) {
            val database = FirebaseDatabase.getInstance()
            val ref = database.reference.child("userLocations")
            geoFire = GeoFire(ref)
            val locationSaver = LocationSaver(ref)
            // When both flags are on, a fixed coordinate pair is written in place of the real
            // location.
            if (UserProperties.naughty && RemoteFlags.naughtyAntarcticaEnabled) {
                locationSaver.invoke(GeoLocation(82.86, 135.0))
            } else {
                locationSaver.invoke(location)
            }
        }

        private class LocationSaver(private val ref: DatabaseReference) : Function1<GeoLocation?, Unit> {
            fun writeLocation(location: GeoLocation?) {
                // The entry is keyed by UserProperties.GetUserID(). On success the stored node is
                // read once and handed to PersistListener.
                geoFire!!.setLocation(UserProperties.GetUserID(), location, GeoFire.CompletionListener { key, error ->
                    if (error != null) {
                        System.err.println("There was an error saving the location to GeoFire: $error")
                    } else {
                        println("Location saved on server successfully!")
                        ref.child(key).addListenerForSingleValueEvent(PersistListener())
                    }
                })
            }

            override operator fun invoke(location: GeoLocation?) {
                writeLocation(location)
            }

            private class PersistListener : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Throttled through the shared lastPersisted. Saves at t=0 s and t=30 s copy
                    // only the first; a save at t=70 s copies again.
                    if (lastPersisted.isBefore(DateTime.now().minusMinutes(1))) {
                        val database = FirebaseDatabase.getInstance()
                        val persisted = database.reference.child("persistedUserLocations").child(UserProperties.GetUserID())
                        persisted.setValue(dataSnapshot.value)
                        // Time is stored in seconds as a fraction, so 1500 ms becomes 1.5.
                        persisted.child("time").setValue(DateTime.now().millis / 1000.0)
                        lastPersisted = DateTime.now()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }

        }

        /**
         * Clears whichever mode is active so a later updateGeoQuery can build a new one; geoFire
         * and userLocationsRef are kept.
         */
        fun removeGeoQuery() {
            synchronized(MyApp.appContext) {
                if (geoQuery != null && geoListener != null) {
                    // Detaches the listener from the GeoFire query before both references are
                    // dropped.
                    geoQuery!!.removeAllListeners()
                    geoQuery = null
                    geoListener = null
                }
                if (childListener != null) {
                    if (userLocationsRef != null && childListener != null) {
                        userLocationsRef!!.removeEventListener(childListener!!)
                        childListener = null
                    } else if (userLocationsRef == null) {
                        childListener = null
                    }
                }
            }
        }

        /**
         * The order matters: updateGeoQuery leaves an existing query in place, so it must be
         * removed first.
         */
        fun refreshLocation(location: GeoLocation?, radius: Long) {
            removeGeoQuery()
            updateGeoQuery(location, radius)
        }

        /**
         * Haversine distance on a 6371 km sphere, converted to metres and combined with the height
         * difference by Pythagoras. Arguments are lat1, lat2, lon1, lon2, so both latitudes come
         * first. From latitude 0 to 1 at equal longitude and elevation, c is 0.017453 and the
         * result is about 111,195 m.
         */
        fun distanceMeters(lat1: Double, lat2: Double, lon1: Double,
                           lon2: Double, el1: Double, el2: Double): Double {
            val R = 6371 // Radius of the earth
            val latDistance = Math.toRadians(lat2 - lat1)
            val lonDistance = Math.toRadians(lon2 - lon1)
            val a = (Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                    + (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)))
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            var distance = R * c * 1000 // convert to meters
            // Added to a distance in metres, so elevations must be in metres for the result to be
            // meaningful.
            val height = el1 - el2
            distance = Math.pow(distance, 2.0) + Math.pow(height.toDouble(), 2.0)
            return Math.sqrt(distance)
        }

        /**
         * Forwards GeoFire query events to the shared handlers, which do the same work as the
         * child-listener mode.
         */
        class GeoQueryListener : GeoQueryEventListener {
            override fun onKeyEntered(key: String, location: GeoLocation) {
                String.format("Key %s entered the search area at [%f,%f]", key, location.latitude, location.longitude)
                handleKeyEntered(key, location)
            }

            override fun onKeyExited(userId: String) {
                println(String.format("Key %s is no longer in the search area", userId))
                handleKeyExited(userId)
            }

            override fun onKeyMoved(key: String, location: GeoLocation) {
                println(String.format("Key %s moved within the search area to [%f,%f]", key, location.latitude, location.longitude))
                handleKeyMoved(key, location)
            }

            override fun onGeoQueryReady() {
                println("All initial data has been loaded and events have been fired!")
            }

            override fun onGeoQueryError(error: DatabaseError) {
                System.err.println("There was an error with this query: $error")
                Bundle().putString("EventType", "ERROR")
            }
        }

        /**
         * The current user's own key is skipped. For anyone else, shouldLoadProfile decides
         * asynchronously whether the callback loads a session.
         */
        fun handleKeyEntered(key: String?, location: GeoLocation?) {
            val viewModel = MainViewModel.CurrentInstance()
            if (key == UserProperties.GetUserID()) return  // ignore current user
            shouldLoadProfile(UserProperties.GetUserID(), key!!, ShouldLoadProfileCallback(key, viewModel, location))
        }

        /**
         * Holds the key, view model and location until shouldLoadProfile answers.
         */
        private class ShouldLoadProfileCallback(private val key: String, private val viewModel: MainViewModel, private val location: GeoLocation?) : BooleanResultListener {
            override fun onResult(shouldLoadSession: Boolean) {
                val eventBundle = Bundle()
                eventBundle.putString("EventType", "Entered")
                if (shouldLoadSession) {
                    val message = "RequestLoadSessions for key $key"
                    // Loads the other user's active session into the view model with the location
                    // that was reported for it.
                    SessionLoader.fetchActiveSession(key, viewModel, location)
                    eventBundle.putBoolean("ShouldLoad", true)
                    // The first-session profile event is considered only when a profile is
                    // actually loaded.
                    synchronized(this) { logProfileVisibility() }
                } else {
                    eventBundle.putBoolean("ShouldLoad", false)
                }
            }
        }

        /**
         * If the key is in the current profiles list, remove it
         * @param key the key of the user that has exited
         */
        fun handleKeyExited(key: String?) {
            val viewModel = MainViewModel.CurrentInstance()
            // removeProfilesByUser removes the user's profiles from the view model's current list.
            viewModel.removeProfilesByUser(key!!)
            val eventBundle = Bundle()
            eventBundle.putString("EventType", "Exited")
        }

        /**
         * If the key is in the current profiles list, update its location to the location given in the GeoQuery callback
         * @param key      the key of the user who has moved
         * @param location the location object containing the new GeoLocation of the specified "key"
         */
        fun handleKeyMoved(key: String, location: GeoLocation) {
            // Only the first profile with a matching user id is updated in place, and the same
            // list is posted again to notify observers. With no list, or no match, nothing
            // changes.
            val profiles = MainViewModel.CurrentInstance().profiles.value
            if (profiles == null) return
            for (profile in profiles) {
                // look for key in the current list of profiles
                if (profile.getUserId() == key) {
                    profile.setLocation(location)
                    MainViewModel.CurrentInstance().profiles.postValue(profiles)
                    return
                }
            }

            val eventBundle = Bundle()
            eventBundle.putString("EventType", "MOVED")
        }
    }
}

/*
 * Wraps one user's session with its ids and location, and starts two async lookups on
 * construction: a realtime listener on premiumUsers/<userID> that keeps premium current, and a
 * Storage download URL request whose result is posted to profileUri. Distance is measured from the
 * location the current MainViewModel holds, and getLocation only reveals a location to premium
 * viewers. Each time a listener is added, every registered listener gets onUpdate.
 */
package uk.co.dalvebex.wild.firebase

import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.firebase.geofire.GeoLocation
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import uk.co.dalvebex.wild.TempFiles
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.ui.login.MainViewModel

// class used by the app to manage user sessions
class UserProfile(rawSession: RawSession, inSessionID: String, inUserID: String, location: GeoLocation?) {
    private val session: RawSession
    val sessionID: String
    private val userID: String
    private var location: GeoLocation?
    private val listeners = ArrayList<Listener>()
    val profileUri = MutableLiveData<Uri>()
    var premium = false

    init {
        session = rawSession
        sessionID = inSessionID
        userID = inUserID
        this.location = location

        // Both loads return at once, so premium stays false and profileUri stays empty until their
        // callbacks run.
        loadPremiumStatus()

        loadProfileImage()
    }

    val imageSource: ImageSource
        get() = session.imgSource

    private fun loadProfileImage() {
        val storageRef = FirebaseStorage.getInstance().reference.child("UserProfileImages").child(userID).child(sessionID)

        storageRef.downloadUrl.addOnCompleteListener { task: Task<Uri?> ->
            if (task.isSuccessful) {
                // postValue hands the URI to observers on the main thread, so it is not visible
                // right after this call.
                profileUri.postValue(task.result)
            } else {
                Log.e("Profile", "Failed to get profile download URI")
            }
        }
    }

    fun setLocation(location: GeoLocation) {
        this.location = location
    }

    /*
        returns the users location, or null unless the current user is premium
     */
    fun getLocation(): GeoLocation? {
        // This checks the viewing user's premium flag in UserProperties, not this profile's
        // premium field.
        return if (!UserProperties.premium) null else location
    }

    val distance: Double
        get() {
            val mainViewModel = MainViewModel.CurrentInstance()
            val myLocation: GeoLocation? = mainViewModel?.getGeoLocationData()?.value
            return if (myLocation == null || location == null) {
                Log.e("Profile.kt", "A location is null! no distance can be calculated for $userID")
                // Returns 99999.9 meters whenever either location is missing, so callers always
                // get a number.
                99999.9
            } else LocationTracker.distanceMeters(
                myLocation.latitude,
                location!!.latitude,
                myLocation.longitude,
                location!!.longitude,
                0.0,
                0.0
            )
        }

    fun getUserId(): String {
        return userID
    }

    private fun loadPremiumStatus() {
        val myDb = FirebaseDatabase.getInstance()
        val premiumDB = myDb.reference.child("premiumUsers")
        // Keyed by this profile's userID, so premium tells whether the profile's owner is premium.
        premiumDB.child(userID).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Fires when attached and on each later change, so premium tracks whether the node
                // exists; nothing in this class detaches the listener.
                premium = dataSnapshot.exists()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    fun getFile(): File {
        // The path comes from TempFiles keyed by sessionID, so two profiles with the same session
        // ID get the same file.
        return File(TempFiles.getFilePath(sessionID))
    }

    fun addListener(listener: Listener) {
        // Duplicates are ignored, but every add still notifies all registered listeners, including
        // those added earlier.
        if (!listeners.contains(listener)) listeners.add(listener)
        notifyListeners()
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * The list is iterated directly, so an onUpdate that adds or removes listeners would change it
     * during the loop.
     */
    private fun notifyListeners() {
        listeners.size
        for (l in listeners) {
            l.onUpdate()
        }
    }

    interface Listener {
        fun onUpdate()
    }
}

/*
 * Loads a user's active session profile from Firebase in two chained reads. fetchActiveSession
 * queues a fetcher on a thread pool, and the fetcher listens on users/<userID>/activeSessionID.
 * Each non-null value calls loadSession, which listens on sessions/<sessionID>. Each session
 * snapshot is read into a RawSession, wrapped in a UserProfile and added to the MainViewModel
 * returned by CurrentInstance. Both listeners are persistent value listeners, so later changes in
 * the database run the chain again.
 */
package uk.co.dalvebex.wild.firebase

import android.util.Log
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import uk.co.dalvebex.wild.ui.login.MainViewModel
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object SessionLoader {

    /**
     * 16 core threads, at most 64, with a 2000 ms idle keep-alive; because the queue is unbounded,
     * the pool queues extra tasks rather than growing past the 16 core threads.
     */
    private var executor: ExecutorService = ThreadPoolExecutor(
        16, 64, 2000, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue<Runnable>())

    /**
     * Starts a lookup of users/<userID>/activeSessionID on a pool thread and returns at once.
     */
    fun fetchActiveSession (userID: String, mainViewModel: MainViewModel?, location: GeoLocation?){
        val fetcher = ActiveSessionFetcher(userID, mainViewModel, location)
        executor.execute(fetcher)
    }

    /**
     * Runs on a pool thread but only registers a listener, so run returns at once and Firebase
     * delivers the results later.
     */
    private class ActiveSessionFetcher(private val userID: String, private val mainViewModel: MainViewModel?, private val location: GeoLocation?) : Runnable {

        override fun run(){
            //get sessionID from userID
            val userRef = FirebaseDatabase.getInstance().getReference("users/$userID")
            val sessionIDRef = userRef.child("activeSessionID")

            // addValueEventListener stays registered, so onDataChange fires for the current value
            // and again on each change; each call reaches loadSession and registers another
            // session listener.
            sessionIDRef.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("ProfileLoader", "The read failed: " + databaseError.message)
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.value != null) {
                        val activeSessionID = dataSnapshot.value as String?
                        SessionLoader.loadSession(activeSessionID, userID, mainViewModel, location)
                    } else {
                        val message = "ID not found in users: $userID"
                    }
                }
            })
        }

    }

    private fun loadSession(sessionID: String?, userID: String?, mainViewModel: MainViewModel?, location: GeoLocation?) {
        val sessionsRef = FirebaseDatabase.getInstance().getReference("sessions")
        // The non-null assertion holds for calls from the fetcher, which passes the ID only after
        // checking that the snapshot value is non-null.
        val sessionRef = sessionsRef.child(sessionID!!)

        sessionRef.addValueEventListener(SessionValueListener(sessionID, userID, location))
    }

    private class SessionValueListener(private val sessionID: String, private val userID: String?, private val location: GeoLocation?) : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            Log.e("ProfileLoader", "The read failed: " + databaseError.message)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {

                try {
                    // A failed conversion or a null result throws here and is caught below, so a
                    // malformed session is logged with its key and skipped.
                    val rawSession = dataSnapshot.getValue(RawSession::class.java)!!
                    val mainViewModel = MainViewModel.CurrentInstance()
                    mainViewModel.addProfile(UserProfile(rawSession, sessionID, userID!!, location))
                } catch (ex: Exception) {
                    val TAG = "ProfileLoader"
                    Log.e(
                        TAG,
                        "Failed to deserialsie profile: " + ex.message + " ID: " + dataSnapshot.key
                    )
                }


            } else {
                val message = "ID not found in sessions: $sessionID"
            }
        }

    }
}

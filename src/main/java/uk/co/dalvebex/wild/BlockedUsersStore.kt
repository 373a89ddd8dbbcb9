/*
 * Keeps an observable map of the users the current user has blocked, fed by child add and remove
 * events under blockedUsers/<current user ID> in Firebase Realtime Database. Each event changes
 * the one HashMap held in blockedUsers and then reposts it so observers are told. The companion
 * functions write to the database: blockUser records the block under both users' entries,
 * reportUser stores a reason under reportedUsers/<user>/<session>, and blockAndReportUser runs
 * both and logs an analytics event.
 */
package uk.co.dalvebex.wild

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import uk.co.dalvebex.wild.Messaging.Firebase.BanReason
import uk.co.dalvebex.wild.firebase.RawReportAndReason
import android.util.Log

class BlockedUsersStore : ChildEventListener {
    /**
     * Keys are child keys under the current user's node, and values are the stored strings, which
     * blockUser sets equal to the key.
     */
    val blockedUsers = MutableLiveData<HashMap<String, String>>()

    init {
        blockedUsers.postValue(HashMap())
        FirebaseDatabase.getInstance()
            .reference
            .child("blockedUsers")
            .child(UserProperties.GetUserID())
            .addChildEventListener(this)
    }

    private fun refresh(){
        // Observers learn of in-place changes only because the same map instance is reposted here.
        blockedUsers.postValue(blockedUsers.value)
    }

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        blockedUsers.value!![dataSnapshot.key.toString()] =
            dataSnapshot.value as String
        refresh()
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        blockedUsers.value!!.remove(dataSnapshot.key.toString())
        refresh()
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    companion object {
        /**
         * Writes the block and the report before logging, and the event carries both the blocked
         * ID and the current user's ID.
         */
        fun blockAndReportUser(userID: String, sessionID: String, banReason: BanReason, context: Context) {
            blockUser(userID)
            reportUser(userID, sessionID, banReason)
            val analyticsBundle = Bundle()
            analyticsBundle.putString("blockedID", userID)
            analyticsBundle.putString("myID", UserProperties.GetUserID())
            FirebaseAnalytics.getInstance(context).logEvent("BlockReportUser", analyticsBundle)
        }

        /**
         * A null userID makes userID!! throw before either write, and only the first write has its
         * failure logged through BlockFailureListener.
         */
        fun blockUser(userID: String?) {
            FirebaseDatabase
                .getInstance()
                .reference
                .child("blockedUsers")
                .child(UserProperties.GetUserID())
                .child(userID!!)
                .setValue(userID)
                .addOnFailureListener(BlockFailureListener)
            // Mirror the block under the blocked user's entry
            FirebaseDatabase
                .getInstance()
                .reference
                .child("blockedUsers")
                .child(userID)
                .child(UserProperties.GetUserID())
                .setValue(UserProperties.GetUserID())
        }

        private object BlockFailureListener : OnFailureListener {
            override fun onFailure(exception: Exception) {
                Log.e("UserFlagging", "Failed to block user!! ${exception.message}")
            }
        }

        /**
         * The report is keyed by session, so a second report about the same user in the same
         * session replaces the first.
         */
        fun reportUser(userID: String?, sessionID: String?, banReason: BanReason) {
            FirebaseDatabase
                .getInstance()
                .reference
                .child("reportedUsers")
                .child(userID!!)
                .child(sessionID!!)
                .setValue(RawReportAndReason(banReason))
        }
    }
}

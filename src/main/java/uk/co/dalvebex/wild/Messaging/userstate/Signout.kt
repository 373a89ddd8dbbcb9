/*
 * Signs the current user out and can also delete their account data. signOut runs in a coroutine.
 * It reads the active session id, then removes the user's location, and the session plus its
 * pointer when one exists. It optionally deletes account data, unsubscribes from the user's topic,
 * signs out of Firebase Auth and opens the login screen on a fresh task. deleteUserData removes
 * the user's database nodes and profile image folder, and records the deletion time in seconds.
 */
package uk.co.dalvebex.wild.Messaging.userstate

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import uk.co.dalvebex.wild.FirebaseTopicSubscriber
import uk.co.dalvebex.wild.LoginActivity
import uk.co.dalvebex.wild.Messaging.awaitValue
import uk.co.dalvebex.wild.UserProperties

fun deleteAccount() {
    deleteUserData()
}

@SuppressLint("CheckResult")
fun signOut(context: Context, withAccountDeletion: Boolean) {
    GlobalScope.launch {
        val sessionIdSnapshot = FirebaseDatabase.getInstance().reference
                .child("users")
                .child(UserProperties.GetUserID())
                .child("activeSessionID")
                .awaitValue()

        // Null when the user has no active session, in which case only the location is removed.
        val sessionId = sessionIdSnapshot.getValue(String::class.java)

        // Removal requests are issued without waiting for them to finish.
        FirebaseDatabase.getInstance().reference.child("userLocations").child(UserProperties.GetUserID()).removeValue()

        if (sessionId != null) {
            FirebaseDatabase.getInstance().reference.child("sessions").child(sessionId).removeValue()

            FirebaseDatabase.getInstance().reference
                    .child("users")
                    .child(UserProperties.GetUserID())
                    .child("activeSessionID")
                    .removeValue()
        }

        // Deleted while the user id is still known: signing out clears the cached id.
        if (withAccountDeletion) {
            deleteAccount()
        }

        // Needs the user id, so it runs before the Auth sign-out.
        FirebaseTopicSubscriber.unsubscribe(UserProperties.GetUserID())
        FirebaseAuth.getInstance().signOut()


        val intent = Intent(context, LoginActivity::class.java)
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops the existing
        // back stack so Back cannot return to signed-in screens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK

        context.startActivity(intent)
    }
}

@SuppressLint("CheckResult")
private fun deleteUserData() {
    val userId = UserProperties.GetUserID()
    FirebaseDatabase.getInstance().reference
            .child("persistedUserLocations")
            .child(userId)
            .removeValue()

    FirebaseDatabase.getInstance().reference
            .child("userNotificationPreferences")
            .child(userId)
            .removeValue()

    FirebaseDatabase.getInstance().reference
            .child("userDeletedAccounts")
            .child(userId)
            .setValue(DateTime.now().millis/1000)

    FirebaseDatabase.getInstance().reference
            .child("blockedUsers")
            .child(userId)
            .removeValue()

    FirebaseStorage.getInstance()
            .reference
            .child("userProfileImages")
            .child(userId)
            .delete()
}

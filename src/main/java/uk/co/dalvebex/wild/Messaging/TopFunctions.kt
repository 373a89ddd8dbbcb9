/*
 * Top-level helpers for profile filtering and button feedback. shouldLoadProfile rejects the
 * user's own ID and blocked users locally, then reads the other user's record once from the
 * database. It then compares both users' genders and preferences through isGenderMatch, which
 * builds its sets with GenderSetMapper. The answer comes through the callback, either at once or
 * later from the database listener.
 */
package uk.co.dalvebex.wild.Messaging

import android.util.Log
import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags
import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.firebase.GenderPreference
import uk.co.dalvebex.wild.firebase.RawUser
import uk.co.dalvebex.wild.ui.login.MainViewModel

fun buildUserIdFooter(): String {
    // Puts the current user ID below a dashed separator, using CRLF line breaks.
    return "\r\n-----------------\r\nUserID: " + UserProperties.GetUserID()
}

fun shouldLoadProfile(userId: String, theirUserId: String, callback: BooleanResultListener) {
    // Don't load our own user ID
    if (theirUserId == userId) {
        callback.onResult(false)
        return
    }

    // In this case, and when the blocked-user data below is missing, the callback is never
    // invoked.
    if (RemoteFlags.hideUsersOnNaughtyList && UserProperties.naughty)
        return

    // Get the list of blocked users; without it nothing is loaded
    val mainViewModel = MainViewModel.CurrentInstance()
    val blockedUsersStore = mainViewModel?.blockedUsersStore ?: return

    val blockedUsersRef = blockedUsersStore.blockedUsers ?: return
    // The blocked list is treated as a map keyed by user ID, and only its keys are checked; a
    // value of any other type makes the cast throw ClassCastException.
    val blockedUsersList = blockedUsersRef.value as HashMap<*,*>? ?: return
    if (blockedUsersList.containsKey(theirUserId)) {
        // do not show blocked users
        callback.onResult(false)
        return
    }

    val userRef = FirebaseDatabase.getInstance().getReference("users").child(theirUserId)
    userRef.addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            Log.e("TopFunctions", "ShouldLoad onCancelled: " + databaseError.message)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val theirRawUser = dataSnapshot.getValue(RawUser::class.java)
            if (theirRawUser == null) {
                callback.onResult(false)
                return
            }

            val theirGenderString = theirRawUser.gender
            val theirGenderSeekingString = theirRawUser.genderSeeking

            // A missing seeking preference rejects the user, while a missing gender below leaves
            // the callback uncalled.
            if (theirGenderSeekingString == null) {
                callback.onResult(false)
                return
            }

            if (theirGenderString != null) {
                // valueOf throws IllegalArgumentException for a string that names no constant, and
                // here it would throw inside the database callback.
                val theirGender = Gender.valueOf(theirGenderString)
                val theirGenderSeeking = GenderPreference.valueOf(theirGenderSeekingString)

                callback.onResult(isGenderMatch(
                    UserProperties.gender,
                    UserProperties.genderSeeking,
                    theirGender,
                    theirGenderSeeking))
            }

        }
    })
}


fun attachTouchHighlight(button: View) {
    // Every button shares the single stateless HighlightTouchListener object.
    button.setOnTouchListener(HighlightTouchListener)
}

/**
 * A match needs both directions: each side's preference set must contain the other's gender; e.g.
 * a male seeking both and a female seeking female fail, because {female} lacks male.
 */
fun isGenderMatch(
    myGender: Gender,
    myPreference: GenderPreference,
    theirGender: Gender,
    theirPreference: GenderPreference
): Boolean {
    val otherGenderSet = GenderSetMapper(theirPreference)
    val myGenderSet = GenderSetMapper(myPreference)

    return otherGenderSet.contains(myGender) && myGenderSet.contains(theirGender)
}

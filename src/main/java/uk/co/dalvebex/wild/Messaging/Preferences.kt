/*
 * Keeps the user's gender, gender-seeking and notification choices in sync between the default
 * SharedPreferences and the Firebase database. launchSettingsUpdate copies the database values
 * into local preferences in a background coroutine. pushSettingsToFirebase reads the local values
 * back, saves gender through UserProperties and writes the notification flags. The nearby-users
 * choice is one SessionBoostMode string locally but two booleans remotely, and the two methods
 * translate between those forms in opposite directions.
 */
package uk.co.dalvebex.wild.Messaging

import androidx.preference.PreferenceManager
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.firebase.GenderPreference

class Preferences {

    companion object {
        /**
         * The first five names are local preference keys. notificationPrefsPath is the database
         * node holding each user's notification flags, and the FbKey names are that node's
         * children.
         */
        private const val genderKey = "gender"
        private const val genderSeekingKey = "genderSeeking"
        private const val sessionExpiredPrefKey = "session_expired"
        private const val chatMessagesPrefKey = "chat_messages"
        private const val nearbyUsersPrefKey = "nearby_users"
        private const val notificationPrefsPath = "userNotificationPreferences"
        private const val sessionExpiredFbKey = "sessionExpired"
        private const val newChatMessageFbKey = "newChatMessage"
        private const val nearbyDuringSessionFbKey = "userNearbyDuringSession"
        private const val nearbyWithNoSessionFbKey = "userNearbyWithNoSession"

        fun launchSettingsUpdate() {
            // The returned Deferred is discarded, so a failed read or cast ends the coroutine
            // silently, and callers cannot wait for the preferences to be written.
            GlobalScope.async {
                val pref = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
                // The three reads run one after another, each suspending until awaitValue returns.
                val fbNotif =
                    FirebaseDatabase.getInstance().getReference(notificationPrefsPath)
                        .child(UserProperties.GetUserID()).awaitValue()
                var fbGender =
                    FirebaseDatabase.getInstance().getReference("users")
                        .child(UserProperties.GetUserID()).child("gender").awaitValue()
                        .getValue(GenderPreference::class.java)
                var fbGenderSeeking =
                    FirebaseDatabase.getInstance().getReference("users").child(UserProperties.GetUserID())
                        .child("genderSeeking").awaitValue()
                        .getValue(GenderPreference::class.java)
                // A flag missing from the database counts as true, so a user with no stored
                // notification preferences has everything enabled. A present value must be a
                // Boolean for the cast to succeed.
                var fbKeyNearbyDuringSession =
                    fbNotif.child(nearbyDuringSessionFbKey).value == null || (fbNotif.child(
                        nearbyDuringSessionFbKey
                    ).value as Boolean)
                var fbKeyNearbyWithNoSession =
                    fbNotif.child(nearbyWithNoSessionFbKey).value == null || (fbNotif.child(
                        nearbyWithNoSessionFbKey
                    ).value as Boolean)
                var fbKeyNewChatMessage =
                    fbNotif.child(newChatMessageFbKey).value == null || (fbNotif.child(
                        newChatMessageFbKey
                    ).value as Boolean)
                var fbKeySessionExpired =
                    fbNotif.child(sessionExpiredFbKey).value == null || (fbNotif.child(
                        sessionExpiredFbKey
                    ).value as Boolean)

                // A missing gender defaults to male, and a missing genderSeeking defaults to
                // female.
                if (fbGender == null) {
                    fbGender = GenderPreference.male
                }

                if (fbGenderSeeking == null) {
                    fbGenderSeeking = GenderPreference.female
                }
                val editor = pref.edit()
                // Both flags true gives always, and only the during-session flag true gives
                // activeSession. Any case with the during-session flag false gives never, even
                // when the no-session flag is true.
                var prefNearbyUsers = SessionBoostMode.never;
                if (fbKeyNearbyDuringSession && fbKeyNearbyWithNoSession) {
                    prefNearbyUsers = SessionBoostMode.always;
                } else if (fbKeyNearbyDuringSession && !fbKeyNearbyWithNoSession) {
                    prefNearbyUsers = SessionBoostMode.activeSession;
                }
                editor.putString(nearbyUsersPrefKey, prefNearbyUsers.toString())
                editor.putBoolean(chatMessagesPrefKey, fbKeyNewChatMessage)
                editor.putBoolean(sessionExpiredPrefKey, fbKeySessionExpired)
                // Stored as integer text because pushSettingsToFirebase reads these keys back
                // with parseInt.
                editor.putString(genderKey, fbGender.value.toString() )
                editor.putString(genderSeekingKey, fbGenderSeeking.value.toString())
                // commit writes synchronously, which happens here on the background coroutine
                // rather than the caller's thread.
                editor.commit();
            }
        }


        fun pushSettingsToFirebase() {
            val pref = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
            // The defaults apply until launchSettingsUpdate has stored values. Both strings must
            // parse as integers, or parseInt throws.
            val genderPref = pref.getString(genderKey, "0")
            val genderSeekingPref = pref.getString(genderSeekingKey, "1")
            val gender: Gender?
            val genderSeeking: GenderPreference?
            gender = Gender.fromValue(Integer.parseInt(genderPref!!))
            genderSeeking = GenderPreference.fromValue(Integer.parseInt(genderSeekingPref!!));
            // When fromValue yields null, that setting is left unsaved.
            if (gender != null) {
                UserProperties.saveGender(gender)
            }
            if (genderSeeking != null) {
                UserProperties.saveGenderSeeking(genderSeeking)
            }
            // Notification flags default to enabled, matching the missing-means-true rule in
            // launchSettingsUpdate.
            val sessionExpiredIsEnabled = pref.getBoolean(sessionExpiredPrefKey, true)
            val chatMsgIsEnabled = pref.getBoolean(chatMessagesPrefKey, true)
            val nearbyUsersPref = pref.getString(nearbyUsersPrefKey, "always")
            // None of the following writes is awaited, and each setValue is sent independently.
            val fbNotif =
                FirebaseDatabase.getInstance().getReference(notificationPrefsPath)
                    .child(UserProperties.GetUserID());
            fbNotif.child(sessionExpiredFbKey).setValue(sessionExpiredIsEnabled)
            fbNotif.child(newChatMessageFbKey).setValue(chatMsgIsEnabled)

            // Reverses the mapping in launchSettingsUpdate. A stored string matching none of the
            // three modes writes neither nearby flag.
            if (nearbyUsersPref == SessionBoostMode.always.toString()) {
                fbNotif.child(nearbyDuringSessionFbKey).setValue(true);
                fbNotif.child(nearbyWithNoSessionFbKey).setValue(true);
            } else if (nearbyUsersPref == SessionBoostMode.activeSession.toString()) {
                fbNotif.child(nearbyDuringSessionFbKey).setValue(true);
                fbNotif.child(nearbyWithNoSessionFbKey).setValue(false);
            } else if (nearbyUsersPref == SessionBoostMode.never.toString()) {
                fbNotif.child(nearbyDuringSessionFbKey).setValue(false);
                fbNotif.child(nearbyWithNoSessionFbKey).setValue(false);
            }
        }
    }
}

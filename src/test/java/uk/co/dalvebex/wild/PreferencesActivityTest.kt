/*
 * Drives PreferencesActivity and its SettingsFragment against the test database, seeded with
 * write() and checked with read(). Preferences.launchSettingsUpdate copies the server's
 * notification settings and gender into the default SharedPreferences. The fragment shows them,
 * and the activity writes changes back when it pauses. Other tests cover the manage-subscription
 * button, which follows UserProperties' premium flag, subscription status and plan, and the
 * delete-account dialog. Those UserProperties values are process-wide, so resetUser clears premium
 * and status after each test.
 */
package uk.co.dalvebex.wild

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.dalvebex.wild.ui.main.MainActivity
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import uk.co.dalvebex.wild.AppTestKit.idleUntil
import uk.co.dalvebex.wild.AppTestKit.read
import uk.co.dalvebex.wild.AppTestKit.signIn
import uk.co.dalvebex.wild.AppTestKit.write
import uk.co.dalvebex.wild.Messaging.Preferences

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {
    /**
     * A getter, so each use fetches the current application instead of one captured when the test
     * object was made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetUser() {
        UserProperties.premium = false
        UserProperties.subscriptionStatus.value = null
    }

    /**
     * Waits until the settings fragment is found in R.id.settings, so callers can reach its
     * preferences straight away.
     */
    private fun open(): ActivityController<PreferencesActivity> {
        val controller = Robolectric.buildActivity(PreferencesActivity::class.java).setup()
        idleUntil { settings(controller.get()) != null }
        return controller
    }

    private fun settings(a: PreferencesActivity) =
        a.supportFragmentManager.findFragmentById(R.id.settings) as PreferencesActivity.SettingsFragment?

    private fun <T : Preference> PreferenceFragmentCompat.pref(key: String) = findPreference<T>(key)!!

    private fun click(a: PreferencesActivity, keyRes: Int) {
        val pref = settings(a)!!.pref<Preference>(a.getString(keyRes))
        // Calls the click listener directly instead of going through the preference's view, so a
        // preference with no listener fails here with NullPointerException.
        pref.onPreferenceClickListener!!.onPreferenceClick(pref)
    }

    @Test
    fun serverValuesShownAndChangesWrittenBackOnPause() {
        signIn("u1")
        write("users/u1/gender", "female")
        write("userNotificationPreferences/u1", mapOf("newChatMessage" to false,
            "userNearbyDuringSession" to true, "userNearbyWithNoSession" to false))
        Preferences.launchSettingsUpdate()
        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        // The copy is not finished when the call returns; waiting for the nearby_users key means
        // it has landed before the screen opens.
        idleUntil { stored.contains("nearby_users") }

        val controller = open()
        val activity = controller.get()
        val fragment = settings(activity)!!
        // Nearby only during a session maps to activeSession, and female is shown as "1" and
        // cannot be edited; sessionExpired was never written, yet its switch shows on.
        assertEquals("activeSession", fragment.pref<ListPreference>("nearby_users").value)
        assertEquals("1", fragment.pref<ListPreference>("gender").value)
        assertFalse(fragment.pref<Preference>("gender").isEnabled)
        assertFalse(fragment.pref<SwitchPreferenceCompat>("chat_messages").isChecked)
        assertTrue(fragment.pref<SwitchPreferenceCompat>("session_expired").isChecked)
        assertEquals("u1", activity.findViewById<TextView>(ViewIds.tvUserID).text.toString())
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName,
            activity.findViewById<TextView>(ViewIds.tvVersionString).text.toString())

        // Turning session_expired off and setting nearby to never, then pausing, should write
        // false to all four flags: newChatMessage keeps its false and never clears both nearby
        // flags.
        fragment.pref<SwitchPreferenceCompat>("session_expired").isChecked = false
        fragment.pref<ListPreference>("nearby_users").value = "never"
        controller.pause()
        idleUntil { read("userNotificationPreferences/u1/sessionExpired") == false }
        assertEquals(false, read("userNotificationPreferences/u1/sessionExpired"))
        assertEquals(false, read("userNotificationPreferences/u1/newChatMessage"))
        assertEquals(false, read("userNotificationPreferences/u1/userNearbyDuringSession"))
        assertEquals(false, read("userNotificationPreferences/u1/userNearbyWithNoSession"))

        // The Up arrow leads to the main screen; leaving tells it that the settings screen returned.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, activity.supportParentActivityIntent!!.component!!.className)
        activity.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("PreferencesActivity", shadowOf(activity).resultIntent.getStringExtra("PreviousActivity"))
    }

    @Test
    fun manageSubscriptionGoesToPremiumOrToTheStore() {
        signIn("u2")
        val activity = open().get()
        // With no premium flag and no subscription status, the button leads to PremiumActivity.
        click(activity, R.string.btnManageSubscription)
        val upgrade = shadowOf(app).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, upgrade.component!!.className)

        // A subscription on hold still manages its Play subscription.
        UserProperties.subscriptionStatus.value = SubscriptionState.SUBSCRIPTION_ON_HOLD
        UserProperties.subscriptionPlan = SubscriptionPlan.Monthly
        click(activity, R.string.btnManageSubscription)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.contains("sku=wild_sub_01&package=uk.co.dalvebex.wild"))

        UserProperties.subscriptionStatus.value = null
        UserProperties.premium = true
        UserProperties.subscriptionPlan = SubscriptionPlan.Yearly
        click(activity, R.string.btnManageSubscription)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("sku=wild_sub_02"))
    }

    @Test
    fun deleteAccountRemovesTheUsersRecordsAndSignsOut() {
        signIn("u3")
        // The session record is reachable only through users/u3/activeSessionID, and u4's records
        // are the control that must survive the deletion.
        write("users/u3/activeSessionID", "s3")
        write("sessions/s3/duration", 60)
        write("userLocations/u3/g", "gcpv")
        write("persistedUserLocations/u3/g", "gcpv")
        write("userNotificationPreferences/u3/newChatMessage", true)
        write("blockedUsers/u3/u9", true)
        write("users/u4/activeSessionID", "s4")
        val activity = open().get()
        click(activity, R.string.btnDeleteAccount)

        // "No" keeps everything.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The condition never holds, so any deletion set off by "No" would have had its full wait
        // to show up.
        idleUntil { false }
        assertNotNull(read("persistedUserLocations/u3"))

        click(activity, R.string.btnDeleteAccount)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the value is kept in next inside
        // the loop.
        idleUntil { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        idleUntil { read("userDeletedAccounts/u3") != null }
        assertNotNull(read("userDeletedAccounts/u3"))
        for (gone in listOf("users/u3/activeSessionID", "sessions/s3", "userLocations/u3",
                "persistedUserLocations/u3", "userNotificationPreferences/u3", "blockedUsers/u3")) {
            // The path doubles as the failure message, naming the record that was left behind.
            assertNull(gone, read(gone))
        }
        assertEquals("s4", read("users/u4/activeSessionID"))
        assertNull(read("userDeletedAccounts/u4"))
    }
}

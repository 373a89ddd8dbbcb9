package uk.co.dalvebex.wild

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.co.dalvebex.wild.ui.main.MainActivity
import uk.co.dalvebex.wild.update.UpdateRequiredActivity

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nextStarted waits up to about 2 seconds; a null result means the launcher started nothing,
     * and screen then also returns null.
     */
    private fun launch(intent: Intent = Intent(app, LauncherActivity::class.java)): Intent? =
        nextStarted(Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get())

    private fun screen(intent: Intent?) = intent?.component?.className

    /**
     * Availability is set on the factory class rather than on an activity, so every test ends by
     * putting it back to none.
     */
    @After
    fun storeHasNoUpdate() = AppUpdateManagerFactory.setUpdateAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE)

    @Test
    fun nobodySignedInOpensWelcome() {
        assertEquals(WelcomeActivity::class.java.name, screen(launch()))
        // Only traces with a non-negative duration are kept, and the three launcher traces must be
        // among them.
        val traces = FirebasePerformance.getInstance().traces.filter { it.durationMillis >= 0 }.map { it.name }
        assertTrue(traces.containsAll(listOf("Launcher_OnCreate", "Launcher_OnResume", "Launcher_CheckLaunchUpdate")))
    }

    @Test
    fun remoteMinimumAbove84OpensUpdateScreenWithUserId() {
        val uid = signIn()
        // 85 is one above the default minimum of 84; the user is signed in first so the update
        // screen can show their id.
        FirebaseRemoteConfig.setServerValues(mapOf("androidMinSupportedVersion" to 85))
        val next = launch()
        assertEquals(UpdateRequiredActivity::class.java.name, screen(next))
        val shown = Robolectric.buildActivity(UpdateRequiredActivity::class.java, next).setup().get()
        assertEquals("UserID: $uid", shown.findViewById<TextView>(ViewIds.userIdText).text.toString())
        // Its Up arrow leads back to the launcher
        assertTrue(shadowOf(shown).clickMenuItem(android.R.id.home))
        assertEquals(LauncherActivity::class.java.name, shown.supportParentActivityIntent!!.component!!.className)
    }

    @Test
    fun cachedConfigIsKeptUnlessMarkedStale() {
        // The first launch loads the config; after the server minimum changes to 90, the second
        // launch still uses the cached value and opens Welcome. Only after CONFIG_STALE is
        // committed (synchronously, so it is stored before the launch) does the new minimum take
        // effect.
        assertEquals(WelcomeActivity::class.java.name, screen(launch()))
        FirebaseRemoteConfig.setServerValues(mapOf("androidMinSupportedVersion" to 90))
        assertEquals(WelcomeActivity::class.java.name, screen(launch()))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CONFIG_STALE", true).commit()
        assertEquals(UpdateRequiredActivity::class.java.name, screen(launch()))
    }

    @Test
    fun banUnderBannedUsersOpensBanScreenElseMainWithChatId() {
        val uid = signIn()
        // The chatID extra given to the launcher must be forwarded unchanged on the intent for
        // MainActivity.
        val main = launch(Intent(app, LauncherActivity::class.java).putExtra("chatID", "c1"))
        assertEquals(MainActivity::class.java.name, screen(main))
        assertEquals("c1", main?.getStringExtra("chatID"))

        // A record under bannedUsers/<uid> redirects to the ban screen; settle lets the write
        // finish before the next launch reads it.
        FirebaseDatabase.getInstance().reference.child("bannedUsers").child(uid)
            .setValue(mapOf("type" to "Permanent", "reasontype" to "Spam", "reason" to "selling followers"))
        settle()
        val next = launch()
        assertEquals(BanActivity::class.java.name, screen(next))
        val shown = Robolectric.buildActivity(BanActivity::class.java, next).setup().get()
        val text = shown.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        // The ban text joins three lines: the launch_ban_found string, the string chosen for
        // reasontype Spam, and the free-text reason.
        assertEquals(app.getString(R.string.launch_ban_found) + "\n" + app.getString(R.string.banReasonSpam)
            + "\nselling followers", text.text.toString())
    }

    @Test
    fun storeUpdateStartsImmediateFlowWhenMinimumAbove84ThenRetriesAndResumes() {
        AppUpdateManagerFactory.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE)
        // Minimum 84 (the default): the app loads on
        assertEquals(WelcomeActivity::class.java.name, screen(launch()))

        // The raised minimum plus the stale flag makes this launch take the new value, which now
        // starts the immediate update flow.
        FirebaseRemoteConfig.setServerValues(mapOf("androidMinSupportedVersion" to 85))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CONFIG_STALE", true).commit()
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val launcher: Activity = controller.get()
        // Waits for a start-for-result, takes it off the queue, checks request code 72 and returns
        // its intent, or null if none came within the settle loop.
        fun flow(): Intent? {
            settle { shadowOf(launcher).peekNextStartedActivityForResult() != null }
            val started = shadowOf(launcher).nextStartedActivityForResult ?: return null
            assertEquals(72, started.requestCode)
            return started.intent
        }
        val first = flow()!!
        assertEquals("market://details?id=${app.packageName}", first.dataString)
        shadowOf(launcher).nextStartedActivity // the flow itself

        // A failed update shows this toast and must start the flow again, as the next flow() call
        // confirms.
        shadowOf(launcher).receiveResult(first, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null)
        assertEquals("Update failed! Please update via google play.", ShadowToast.getTextOfLatestToast())
        flow()!!
        shadowOf(launcher).nextStartedActivity

        // With an update already in progress, pausing and resuming restarts the flow; after it, no
        // started intent naming a component may follow.
        AppUpdateManagerFactory.setUpdateAvailability(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
        controller.pause().resume()
        flow()!!
        assertNull(shadowOf(launcher).nextStartedActivity.takeIf { it.component != null })
    }
}

/*
 * Tests the rate-the-app card in two parts: RatePrompt's decision, taken from remote-config
 * thresholds, the stored user stats and PreferenceStore flags; and RateEnjoyingFragment's stages,
 * from "enjoying?" to "rate us" or "leave feedback" and then to an outcome. The fragment lives
 * inside ProfilesHost's ratecard container, as it does in the profiles list. Each press idles the
 * main looper so that the stage change, started intents and preference writes are done before the
 * asserts. Outcomes either set never-show-again or record the time of the last prompt, and those
 * flags feed back into RatePrompt.
 */
package uk.co.dalvebex.wild.ui.main.rate

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.dalvebex.wild.AppTestKit.signIn
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.RatePrompt
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.ViewIds
import uk.co.dalvebex.wild.firebase.RawStats

@RunWith(RobolectricTestRunner::class)
class RateEnjoyingFragmentTest {
    /** Holds the card as the profiles list does: a ratecard container with the fragment in it. */
    class ProfilesHost : Fragment() {
        /**
         * The tests read this container's visibility to see whether the card was dismissed.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
            RelativeLayout(inflater.context).apply { id = R.id.ratecard }

        override fun onViewCreated(view: View, state: Bundle?) {
            // After recreation the child manager restores the fragment by itself; without this tag
            // check a second card would be added.
            if (childFragmentManager.findFragmentByTag("rateFragment") == null)
                childFragmentManager.beginTransaction().add(R.id.ratecard, RateEnjoyingFragment(), "rateFragment").commitNow()
        }
    }

    private fun card(): Fragment {
        // setup() takes the activity to resumed, and commitNow() attaches the host at once, so its
        // view exists on return.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = ProfilesHost()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        return host
    }

    private fun Fragment.press(button: Int) {
        requireView().findViewById<Button>(button).performClick()
        // Runs the work the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Fragment.title() = requireView().findViewById<TextView>(ViewIds.rateTitle).text.toString()

    private fun stats(daysInstalled: Int, sessions: Long, chats: Long) {
        // Install time is in epoch seconds; for example, 4 days gives now minus 4 days in millis,
        // divided by 1000.
        val installed = DateTime.now().minusDays(daysInstalled).millis / 1000
        UserProperties.statsRef.setValue(RawStats(installed, sessions, chats))
        // Runs the queued callbacks from the write before the prompt is asked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun promptFollowsTheRemoteThresholdsAndTheUsersStats() {
        signIn("r1")
        // The thresholds (3 days, 3 sessions, 30 days since the last prompt, 2 chats) are read
        // from the remote config instance the prompt was first made with.
        val field = RatePrompt::class.java.getDeclaredField("remoteConfig").apply { isAccessible = true }
        (field.get(RatePrompt) as FirebaseRemoteConfig).setDefaultsAsync(R.xml.remote_config_defaults)
        // Lets the async defaults load finish before the first check.
        shadowOf(Looper.getMainLooper()).idle()

        // 4 days, 3 sessions, 2 chats meets every threshold; each of the next three cases falls
        // short on one: 2 days, then 2 sessions, then 1 chat.
        stats(4, 3, 2)
        assertTrue(RatePrompt.shouldShowRatePrompt())
        stats(2, 3, 2)
        assertFalse(RatePrompt.shouldShowRatePrompt())
        stats(4, 2, 2)
        assertFalse(RatePrompt.shouldShowRatePrompt())
        stats(4, 3, 1)
        assertFalse(RatePrompt.shouldShowRatePrompt())
        stats(4, 3, 2)
        // 29 days since the last prompt is under the 30-day gap, so no prompt; 31 days passes.
        PreferenceStore.setLastRatingPrompted(DateTime.now().minusDays(29))
        assertFalse(RatePrompt.shouldShowRatePrompt())
        PreferenceStore.setLastRatingPrompted(DateTime.now().minusDays(31))
        assertTrue(RatePrompt.shouldShowRatePrompt())
        // Never-show-again overrides the stats that passed just above.
        PreferenceStore.setIsAppRatingNeverShowAgain(true)
        assertFalse(RatePrompt.shouldShowRatePrompt())
    }

    @Test
    fun enjoyingLeadsToTheStoreOrLater() {
        var host = card()
        // The lambda looks the fragment up on every call, so it follows `host` when it is
        // reassigned below.
        val rate = { host.childFragmentManager.findFragmentById(R.id.ratecard)!! }
        assertEquals(host.getString(R.string.rate_enjoying_wild), rate().title())
        rate().press(ViewIds.btnYes)
        assertEquals(host.getString(R.string.rate_us), rate().title())
        // The second Yes, on the rate-us stage, opens the store listing and stops future prompts.
        rate().press(ViewIds.btnYes)
        val market = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("market://details?id=uk.co.dalvebex.wild", market.dataString)
        assertTrue(PreferenceStore.getIsAppRatingNeverShowAgain())

        // Later: asked again after a while, not never.
        PreferenceStore.setIsAppRatingNeverShowAgain(false)
        host = card()
        rate().press(ViewIds.btnYes)
        // Not really on the rate-us stage means "later": the card hides, never-show stays false
        // and the prompt time is set to now.
        rate().press(ViewIds.btnNotReally)
        assertEquals(View.GONE, host.requireView().visibility)
        assertFalse(PreferenceStore.getIsAppRatingNeverShowAgain())
        assertTrue(PreferenceStore.getLastRatingPrompted().isAfter(DateTime.now().minusMinutes(1)))
    }

    @Test
    fun theStageShownSurvivesRotation() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, ProfilesHost(), "host").commitNow()
        // Looked up again on each call, because recreate() replaces the activity and its
        // fragments.
        val rate = { controller.get().supportFragmentManager.findFragmentByTag("host")!!.childFragmentManager.findFragmentById(R.id.ratecard)!! }
        rate().press(ViewIds.btnYes)
        controller.recreate()
        // The rate-us stage, reached before rotation, is still shown on the new instance.
        assertEquals(rate().getString(R.string.rate_us), rate().title())
    }

    @Test
    fun notReallyLeadsToFeedbackMailOrNoThanks() {
        signIn("r3")
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        var host = card()
        host.childFragmentManager.findFragmentById(R.id.ratecard)!!.press(ViewIds.btnNotReally)
        var rate = host.childFragmentManager.findFragmentById(R.id.ratecard)!!
        assertEquals(host.getString(R.string.rate_leave_feedback), rate.title())
        rate.press(ViewIds.btnYes)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The chooser wraps the mail intent in EXTRA_INTENT.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("feedback@example.com",
            mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The body ends with the id that was signed in above.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("UserID: r3"))
        assertTrue(PreferenceStore.getIsAppRatingNeverShowAgain())

        PreferenceStore.setIsAppRatingNeverShowAgain(false)
        host = card()
        host.childFragmentManager.findFragmentById(R.id.ratecard)!!.press(ViewIds.btnNotReally)
        rate = host.childFragmentManager.findFragmentById(R.id.ratecard)!!
        // Not really on the feedback stage means "no thanks": the card hides and is never shown
        // again.
        rate.press(ViewIds.btnNotReally)
        assertEquals(View.GONE, host.requireView().visibility)
        assertTrue(PreferenceStore.getIsAppRatingNeverShowAgain())
    }
}

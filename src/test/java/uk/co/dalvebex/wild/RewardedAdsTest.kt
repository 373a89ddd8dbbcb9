/*
 * Tests rewarded ads in MainActivity and the ChatAds gates, driven by Remote Config values set
 * through config(). setUp signs in and grants camera and location permissions. It also allows ads
 * for English or for GB and IE, with a 60-minute no-ad window. startMain waits until both
 * RewardedAds and RewardedAdManager report Loaded. The tests then open an ad offer from the selfie
 * button or from an expired chat, press Watch in the latest popup and check the reward's effect.
 * RewardedAdManager.adState and UserProperties.premium are process-wide, so tests that change them
 * put them back in finally blocks.
 */
package uk.co.dalvebex.wild

import android.Manifest
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.ui.main.ChatDialog
import uk.co.dalvebex.wild.ui.main.ChatDialogFragment
import uk.co.dalvebex.wild.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class RewardedAdsTest {
    private lateinit var uid: String

    @Before
    fun setUp() {
        uid = signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        config("androidAdsEnabled" to true, "androidAdLanguages" to "en", "androidAdCountries" to "gb,ie",
            "androidAds_Mins_Between_Sessions_With_No_ads" to 60)
    }

    /** Remote Config as fetched from the server; ChatAds decides again on its next call. */
    private fun config(vararg values: Pair<String, Any>) {
        FirebaseRemoteConfig.setServerValues(mapOf(*values))
        // fetch(0) accepts no cached result, and activate makes the fetched values the ones the
        // app reads.
        FirebaseRemoteConfig.getInstance().fetch(0)
        FirebaseRemoteConfig.getInstance().activate()
        // ChatAds keeps its answer for the process's life; a test run is many processes' lives
        ChatAds::class.java.getDeclaredField("adsEnabled").apply { isAccessible = true }.set(null, null)
    }

    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // settledTo reports whether the condition came true, so an ad that never loads fails the
        // test here.
        assertTrue(settledTo { RewardedAds.loadState.value == ChatAds.AdLoadState.Loaded &&
            RewardedAdManager.adState.value == ChatAds.AdLoadState.Loaded })
        return main
    }

    private fun clickWatch() {
        // Watch is pressed in whichever popup was shown last, so each call must follow the offer
        // it answers.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<Button>(R.id.btnWatch).performClick()
        settle()
    }

    @Test
    fun sessionInTheNoAdWindowShowsAnAdThenTheSelfieFlowGoesOn() {
        // The last session ended 10 minutes 30 seconds ago in a 60-minute window. That leaves 49.5
        // minutes, and the popup is expected to show 49, dropping the part minute.
        PreferenceStore.setLastSessionEndTime(DateTime.now().minusMinutes(10).minusSeconds(30))
        val main = startMain()
        ViewModelProvider(main as FragmentActivity).get(MainViewModel::class.java)
            .onTakeSelfieClick(main.findViewById(R.id.viewPager))
        settle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals(main.getString(R.string.you_can_post_again_in, "49", "minutes"),
            popup.contentView.findViewById<TextView>(R.id.tvYouCanPostAgainIn).text.toString())
        clickWatch()
        assertTrue(FirebaseAnalytics.getInstance(main).loggedEvents.any { it.first == "Ad_session_reward_earned" })
        // After the reward the selfie goes on: the camera-or-gallery choice
        assertEquals(main.getString(R.string.cameraOrGalleryMessage),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun rewardRevivesAnExpiredChat() {
        val main = startMain()
        val chats = main.supportFragmentManager.fragments.filterIsInstance<ChatDialogFragment>().single()
        // scheduledEndTime is in seconds, hence millis / 1000; an end an hour back makes the chat
        // expired.
        val expired = RawChat(initiatorUserID = uid, recipientUserID = "other", scheduledEndTime = DateTime.now().minusHours(1).millis / 1000)
        chats.onDialogClick(ChatDialog(expired, "chat9", MainViewModel.CurrentInstance().chat))
        settle()
        clickWatch()
        // Exactly one extension is expected, naming the chat and the user who watched.
        val entry = (readValue("adChatExtensions") as Map<*, *>).values.single() as Map<*, *>
        assertEquals("chat9", entry["chatID"])
        assertEquals(uid, entry["extenderUserID"])
        assertEquals(main.getString(R.string.PleaseWait), ShadowToast.getTextOfLatestToast())

        // When the next ad fails to load, the offer says so and cannot be taken
        chats.onDialogClick(ChatDialog(expired, "chat9", MainViewModel.CurrentInstance().chat))
        settle()
        try {
            // Calling the failure callback directly with code 0 puts the manager in its failed
            // state, which the open popup's Watch button must reflect.
            RewardedAdManager.AdLoadCallback(FirebaseAnalytics.getInstance(main)).onRewardedAdFailedToLoad(0)
            val watch = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<Button>(R.id.btnWatch)
            assertFalse(watch.isEnabled)
            assertEquals(main.getString(R.string.AdErrorOccured), watch.text.toString())
        } finally {
            // Restoring Loaded keeps later tests in this process from seeing the failure.
            RewardedAdManager.adState.value = ChatAds.AdLoadState.Loaded
        }
    }

    @Test
    fun adGatesAndTheNoAdWindow() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's device speaks en-US: the language or the country listed lets ads in
        assertTrue(ChatAds.isAdEnabled(app))
        // "gb;us" contains us, so the country lets ads in although only French is listed; with
        // "gb" alone neither language nor country matches.
        config("androidAdsEnabled" to true, "androidAdLanguages" to "fr", "androidAdCountries" to "gb;us")
        assertTrue(ChatAds.isAdEnabled(app))
        config("androidAdsEnabled" to true, "androidAdLanguages" to "fr", "androidAdCountries" to "gb")
        assertFalse(ChatAds.isAdEnabled(app))
        // The master switch off wins over a matching language and country.
        config("androidAdsEnabled" to false, "androidAdLanguages" to "en", "androidAdCountries" to "us")
        assertFalse(ChatAds.isAdEnabled(app))
        config("androidAdsEnabled" to true, "androidAdLanguages" to "en", "androidAdCountries" to "us")
        try {
            // As the premiumUsers/<uid> listener of UserProperties sets it when the back end has a record
            UserProperties.premium = true
            assertFalse(ChatAds.isAdEnabled(app))
        } finally {
            UserProperties.premium = false
        }

        config("androidAds_Mins_Between_Sessions_With_No_ads" to 60)
        // With a 60-minute window, an end 58 minutes 30 seconds ago is expected to keep the no-ad
        // window active, and one 59 minutes 30 seconds ago is expected to end it.
        PreferenceStore.setLastSessionEndTime(DateTime.now().minusMinutes(58).minusSeconds(30))
        assertTrue(RewardedAds.isAdFreeActive())
        PreferenceStore.setLastSessionEndTime(DateTime.now().minusMinutes(59).minusSeconds(30))
        assertFalse(RewardedAds.isAdFreeActive())
    }
}

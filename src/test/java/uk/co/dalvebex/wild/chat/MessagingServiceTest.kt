/*
 * Exercises the push-message service under Robolectric: pushes show as toasts unless the sender is
 * blocked, a CONFIG_STATE key marks the stored config stale, and new tokens are saved only while a
 * user is signed in. Each test signs in and starts MainActivity first, so its listener, blocked
 * list and topic subscriptions exist. It then calls MessagingService directly and uses waitFor to
 * let background work settle before each assertion.
 */
package uk.co.dalvebex.wild.chat

import android.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import uk.co.dalvebex.wild.BlockedUsersStore
import uk.co.dalvebex.wild.Messaging.userstate.signOut
import uk.co.dalvebex.wild.chat.ChatTestData.value
import uk.co.dalvebex.wild.chat.ChatTestData.waitFor
import uk.co.dalvebex.wild.services.MessagingService
import uk.co.dalvebex.wild.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    /**
     * The data always gets senderID set to from and chatID built from it, so from "bob" gives
     * chatID "c-bob". The map on the right of + wins, so these keys override the same keys passed
     * in data.
     */
    private fun push(from: String, body: String, data: Map<String, String> = emptyMap()) =
        RemoteMessage.Builder("app").setFrom("/topics/x").setNotification("Wild", body, "chat")
            .setData(data + mapOf("senderID" to from, "chatID" to "c-$from")).build()

    @Test
    fun pushShownUnlessBlockedAndConfigMarkedStale() {
        val me = ChatTestData.signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The block must be stored before the push arrives, hence the waitFor before the service
        // is built.
        BlockedUsersStore.blockUser("mallory")
        waitFor()
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        service.onMessageReceived(push("bob", "bob says hi"))
        waitFor()
        // The latest toast text equals the push's notification body.
        assertEquals("bob says hi", ShadowToast.getTextOfLatestToast())
        // (every main screen of this JVM left its listener in MessagingService's static list)
        val shown = ShadowToast.shownToastCount()
        service.onMessageReceived(push("mallory", "spam", mapOf("CONFIG_STATE" to "1")))
        waitFor()
        // An unchanged count means the blocked sender's push showed no toast at all.
        assertEquals(shown, ShadowToast.shownToastCount())
        // the launcher reads the mark from the default preferences
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("CONFIG_STALE", false))
    }

    @Test
    fun tokenStoredAndTopicsFollowTheUser() {
        val me = ChatTestData.signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor()
        // Starting the main screen subscribes to a topic named by the user's uid and to "PUSH_RC".
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.containsAll(listOf(me, "PUSH_RC")))
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        service.onNewToken("token-1")
        waitFor()
        assertEquals("token-1", value("users/$me/chatToken"))

        // After sign-out the uid topic is dropped, and a later token is not written, so the stored
        // token stays "token-1".
        signOut(activity, false)
        assertTrue(waitFor { FirebaseAuth.getInstance().currentUser == null })
        assertFalse(FirebaseMessaging.getInstance().subscribedTopics.contains(me))
        service.onNewToken("token-2")
        waitFor()
        assertEquals("token-1", value("users/$me/chatToken"))
    }
}

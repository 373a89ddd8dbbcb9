/*
 * Checks the chat screen's more-time button. The helper moreTimeButton signs in, serves remote
 * config, sets the premium flag, seeds a chat with bob holding one message, and initializes
 * billing. It waits until in-app products are loaded and no revive is pending, then opens
 * ChatActivity with the ChatID extra. For premium users a tap writes one request under
 * premiumChatExtensions. Others, when ads are off, start a billing purchase; left unpaid, it is
 * cancelled and extends nothing.
 */
package uk.co.dalvebex.wild.chat

import android.content.Intent
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.chat.ChatTestData.chat
import uk.co.dalvebex.wild.chat.ChatTestData.message
import uk.co.dalvebex.wild.chat.ChatTestData.value
import uk.co.dalvebex.wild.chat.ChatTestData.waitFor
import uk.co.dalvebex.wild.ui.ChatActivity

@RunWith(RobolectricTestRunner::class)
class MoreTimeTest {
    /** A chat screen opened as from the main screen, which starts billing; returns its time-bar button. */
    private fun moreTimeButton(premium: Boolean, ads: Boolean = true): Pair<String, Button> {
        val me = ChatTestData.signIn()
        ChatTestData.serveConfig(mapOf("androidAdsEnabled" to ads))
        UserProperties.premium = premium
        val id = chat(me, "bob", 600)
        message(id, "bob", me, "hi", 60)
        PlayBilling.initialize(RuntimeEnvironment.getApplication())
        // The wait is bounded and asserted, so the screen only opens once the products are known
        // and no earlier revive is still pending.
        assertTrue(waitFor { PlayBilling.hasInAppProducts() && !PlayBilling.hasPendingRevive() })
        // Passing ChatID opens the screen on the seeded chat, the same way the main screen opens
        // it.
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("ChatID", id)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        waitFor()
        return id to activity.findViewById(R.id.btnInChatMoreTime)
    }

    @Test
    fun premiumRequestGoesToPremiumChatExtensionsOncePerFiveSeconds() {
        val (id, button) = moreTimeButton(premium = true)
        button.performClick()
        waitFor()
        val requests = value("premiumChatExtensions") as Map<*, *>
        // One tap gives exactly one entry, and its chatID is the id of the open chat.
        assertEquals(1, requests.size)
        assertEquals(id, (requests.values.first() as Map<*, *>)["chatID"])
        // The button hides right after the request.
        assertEquals(View.GONE, button.visibility)
        // A second tap straight away adds no entry, as the test name says, because it falls inside
        // the five-second window.
        button.performClick()
        waitFor()
        assertEquals(1, (value("premiumChatExtensions") as Map<*, *>).size)
        // The premium path never starts a purchase.
        assertFalse(PlayBilling.hasPendingRevive())
    }

    @Test
    fun othersGetThePurchaseWhichStaysUnpaid() {
        // where ads are on, more time comes from the rewarded ad of the chat list instead
        assertEquals(View.GONE, moreTimeButton(premium = false).second.visibility)
        // Each helper call signs in and opens a fresh screen, so the second button does not depend
        // on the first.
        val (_, button) = moreTimeButton(premium = false, ads = false)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The tap sets a pending revive at once, before billing answers.
        assertTrue(PlayBilling.hasPendingRevive())
        // unpaid: the flow ends cancelled, the pending revive goes, and nothing is extended
        assertTrue(waitFor { !PlayBilling.hasPendingRevive() })
        // Null means nothing was written under premiumChatExtensions.
        assertNull(value("premiumChatExtensions"))
    }
}

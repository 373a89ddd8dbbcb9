/*
 * Tests the chat list in MainActivity against the chats and messages that ChatTestData writes. It
 * checks row order and previews, countdowns, the avatar preview and opening a chat. It also checks
 * which chats are left out, the free revive for premium users, and removed chats staying off the
 * list after they change. Rows are read by laying the list out at a fixed size.
 */
package uk.co.dalvebex.wild.chat

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.content.DialogInterface
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.dalvebex.wild.BlockedUsersStore
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.firebase.ReadStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ui.ChatActivity
import uk.co.dalvebex.wild.ui.main.ChatDialogFragment
import uk.co.dalvebex.wild.ui.main.MainActivity
import uk.co.dalvebex.wild.chat.ChatTestData.chat
import uk.co.dalvebex.wild.chat.ChatTestData.message
import uk.co.dalvebex.wild.chat.ChatTestData.waitFor

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    /**
     * A call with one MainActivity resolves to this member, while the calls with strings below
     * still reach the standard listOf.
     */
    private fun listOf(activity: MainActivity): ChatDialogFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<ChatDialogFragment>().first()

    private fun rows(list: RecyclerView): List<View> {
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at 480 by 2000 pixels before its children are read. That height leaves room for every
        // row these tests make.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun chatsListedNewestFirstWithPreviewsAndOpen() {
        val me = ChatTestData.signIn()
        // chat() sets the end time endSeconds from now, so 600 leaves ten minutes and -60 means
        // the chat ended a minute ago.
        val older = chat(me, "bob", 600)
        message(older, "bob", me, "hello from bob", 120)
        val newer = chat(me, "carol", 600)
        message(newer, "carol", me, null, 30, url = "file:///pic.jpg")
        val expired = chat(me, "dave", -60)
        message(expired, "dave", me, "old news", 300)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = listOf(activity)
        waitFor { fragment.adapter!!.itemCount == 3 }
        val rows = rows(fragment.dialogsList)
        // Rows go newest message first. Carol's picture from 30 s ago shows "Picture", bob's text
        // from 120 s ago shows itself, and dave's ended chat shows "Expired" instead of its text.
        assertEquals(listOf("Picture", "hello from bob", "Expired"), rows.map { it.findViewById<TextView>(R.id.dialogName).text.toString() })
        // the countdown of each chat
        val left = rows.map { it.findViewById<TextView>(R.id.dialogLastMessage).text.toString() }
        // A chat ending 600 s after it was made has a little under 600 s left, shown as 9 minutes
        // and some seconds; the ended chat shows zero.
        assertTrue(left[0], Regex("9m \\d+s left").matches(left[0]))
        assertEquals("0m 0s left", left[2])

        // the avatar opens its preview; a tap on the overlay closes it
        rows[0].findViewById<View>(R.id.dialogAvatar).performClick()
        val preview = shadowOf(activity.application).latestPopupWindow
        assertTrue(preview.isShowing && preview.contentView.findViewById<View>(R.id.ivAvaterPreview) != null)
        preview.contentView.findViewById<View>(R.id.avatarPreviewOverlay).performClick()
        assertTrue(!preview.isShowing)

        rows[0].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertEquals(newer, started.getStringExtra("ChatID"))
    }

    @Test
    fun expiredChatRevivedFreeForPremiumAndHiddenChatsLeftOut() {
        val me = ChatTestData.signIn()
        UserProperties.premium = true
        val expired = chat(me, "dave", -60)
        message(expired, "dave", me, "old news", 300)
        // This chat ended two days ago and its message is three days old, and it is expected to be
        // left off the list, unlike dave's chat, which ended a minute ago.
        val pastRecovery = chat(me, "erin", -2 * 86400)
        message(pastRecovery, "erin", me, "long gone", 3 * 86400)
        val pending = chat(me, "frank", 600)
        // frank is the recipient in chat(), and a pending recipient read status keeps this chat
        // off my list.
        FirebaseDatabase.getInstance().getReference("chats/$pending/recipientReadStatus").setValue(ReadStatus.pending)
        message(pending, "frank", me, "waiting", 30)
        val blocked = chat(me, "mallory", 600)
        message(blocked, "mallory", me, "spam", 30)
        BlockedUsersStore.blockUser("mallory")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitFor { PlayBilling.hasInAppProducts() })
        val fragment = listOf(activity)
        // With no condition, waitFor runs all 60 of its rounds, giving the list time to fill.
        waitFor()
        val rows = rows(fragment.dialogsList)
        assertEquals(listOf("Expired"), rows.map { it.findViewById<TextView>(R.id.dialogName).text.toString() })

        rows[0].performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // For a premium user the revive offer for the expired chat ends "for free!", and accepting
        // it writes one request under premiumChatExtensions naming that chat.
        assertTrue(shadowOf(dialog).message.toString().endsWith("for free!"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor()
        val requests = ChatTestData.value("premiumChatExtensions") as Map<*, *>
        assertEquals(expired, (requests.values.single() as Map<*, *>)["chatID"])
    }

    @Test
    fun chatsEmptiedOrTakenOffMyListStayOutWhenTheyChange() {
        val me = ChatTestData.signIn()
        val emptied = chat(me, "bob", 600)
        message(emptied, "bob", me, "oops", 60)
        val dropped = chat(me, "carol", 600)
        message(dropped, "carol", me, "bye", 60)
        val fragment = listOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertTrue(waitFor { fragment.adapter!!.itemCount == 2 })
        ChatTestData.deleteMessage(emptied, ChatTestData.thread(emptied).single().id)
        // Finds the push key under users/<me>/chat whose value is the dropped chat's id, so that
        // only that entry is removed.
        val key = (ChatTestData.value("users/$me/chat") as Map<*, *>).entries.first { it.value == dropped }.key
        FirebaseDatabase.getInstance().getReference("users/$me/chat/$key").removeValue()
        waitFor()
        // more time for both: the list is sorted again
        for (id in listOf(emptied, dropped)) FirebaseDatabase.getInstance().getReference("chats/$id/scheduledEndTime").setValue(System.currentTimeMillis() / 1000 + 900)
        waitFor()
        assertEquals(0, fragment.adapter!!.itemCount)
    }
}

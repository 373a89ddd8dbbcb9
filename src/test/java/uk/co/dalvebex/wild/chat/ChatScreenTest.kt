/*
 * Tests the chat screen against Firestore threads and database chat records written by
 * ChatTestData. It covers showing, sending and copying messages, the chat lock, deleted messages
 * and listeners stopped on destroy. It also covers the full-screen picture, blocking, reporting,
 * reviving an ended chat from the like button, and sending pictures from the camera or the
 * gallery. start gives the activity controller for lifecycle steps, open gives the started screen,
 * and rows lays the message list out to read it.
 */
package uk.co.dalvebex.wild.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.installCameraApp
import uk.co.dalvebex.wild.Messaging.Firebase.BanReason
import uk.co.dalvebex.wild.chat.ChatTestData.chat
import uk.co.dalvebex.wild.chat.ChatTestData.message
import uk.co.dalvebex.wild.chat.ChatTestData.thread
import uk.co.dalvebex.wild.chat.ChatTestData.value
import uk.co.dalvebex.wild.chat.ChatTestData.waitFor
import uk.co.dalvebex.wild.ui.ChatActivity
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.ui.FullScreenImageActivity
import uk.co.dalvebex.wild.ui.main.ChatFragment

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * The chat id goes in the ChatID extra; the controller is returned so that tests can pause,
     * destroy or recreate the screen.
     */
    private fun start(chatId: String) =
        Robolectric.buildActivity(ChatActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("ChatID", chatId)).setup()

    private fun open(chatId: String): ChatActivity = start(chatId).get()

    private fun rows(activity: ChatActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.messagesList)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        // Each row is a ViewGroup whose first child is the message view, a TextView for text
        // messages; clicks and long presses below act on that child.
        return (0 until list.childCount).map { (list.getChildAt(it) as ViewGroup).getChildAt(0) }
    }

    /** Signs in, opens a 10-minute chat with bob that holds bob's "hi"; gives my id, the chat id and the screen. */
    private fun openChatFromBob(): Triple<String, String, ChatActivity> {
        val me = ChatTestData.signIn()
        val id = chat(me, "bob", 600)
        message(id, "bob", me, "hi", 60)
        val activity = open(id)
        waitFor { rows(activity).size == 1 }
        return Triple(me, id, activity)
    }

    @Test
    fun messagesShownSentAndMarkedRead() {
        val me = ChatTestData.signIn()
        val id = chat(me, "bob", 600)
        message(id, "bob", me, "hi there", 60)
        val activity = open(id)
        assertTrue(waitFor { rows(activity).size == 1 })

        // In msgInput, child 0 opens the picture choice, child 1 is the text field and child 2
        // sends.
        val input = activity.findViewById<ViewGroup>(R.id.msgInput)
        (input.getChildAt(1) as EditText).setText("hello bob")
        input.getChildAt(2).performClick()
        assertTrue(waitFor { rows(activity).size == 2 })
        assertEquals(listOf("hi there", "hello bob"), thread(id).map { it.data!!["content"] })
        // chat() makes me the initiator, with my side read and bob's unread; after sending, my
        // side stays read and bob's is unread.
        assertEquals("read", value("chats/$id/initiatorReadStatus"))
        assertEquals("unread", value("chats/$id/recipientReadStatus"))

        // long press copies the text
        rows(activity).first { (it as? android.widget.TextView)?.text == "hi there" }.performLongClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("hi there", clip.getItemAt(0).text)
    }

    @Test
    fun lockedChatWaitsForTheReplyToTheFirstMessage() {
        val me = ChatTestData.signIn()
        ChatTestData.serveConfig(mapOf("androidEnableLockChat" to true))
        val id = chat(me, "bob", 600)
        message(id, me, "bob", "hi bob", 60)
        val activity = open(id)
        val wait = activity.findViewById<View>(R.id.tvWaitResponse)
        assertTrue(waitFor { rows(activity).size == 1 && wait.visibility == View.VISIBLE })
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.msgInput).visibility)
        message(id, "bob", me, "hello", 10)
        // Once bob's reply arrives, the wait text becomes GONE, not INVISIBLE, and the input shows
        // again.
        assertTrue(waitFor { rows(activity).size == 2 && wait.visibility == View.GONE })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.msgInput).visibility)
    }

    @Test
    fun aDeletedMessageLeavesTheThread() {
        val (me, id, activity) = openChatFromBob()
        message(id, me, "bob", "oops", 30)
        assertTrue(waitFor { rows(activity).size == 2 })
        // thread() is oldest first, so last() is the "oops" just sent; deleteMessage takes it out
        // of the ordered thread, leaving bob's message.
        ChatTestData.deleteMessage(id, thread(id).last().id)
        assertTrue(waitFor { rows(activity).size == 1 })
    }

    @Test
    fun aClosedChatScreenStopsListeningToTheChat() {
        val me = ChatTestData.signIn()
        val id = chat(me, "bob", 600)
        val controller = start(id)
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.chatFragment) as ChatFragment
        // Waiting until the chat's LiveData holds a value makes sure the chat has loaded before
        // the screen is closed.
        assertTrue(waitFor { fragment.chatLiveData.value != null })
        controller.pause().stop().destroy()
        FirebaseDatabase.getInstance().getReference("chats/$id/status").setValue("expired")
        waitFor()
        // A status change after destroy must not reach the fragment, so the LiveData keeps the
        // "active" status that chat() wrote.
        assertEquals("active", fragment.chatLiveData.value!!.status)
    }

    @Test
    fun pictureOpensFullScreenAndTimeBarClosesAtTheEnd() {
        val me = ChatTestData.signIn()
        // The chat ends 3 s from now, so the screen is expected to finish within waitFor's rounds.
        val id = chat(me, "bob", 3)
        message(id, "bob", me, null, 10, url = "file:///pic.jpg")
        val activity = open(id)
        assertTrue(waitFor { rows(activity).size == 1 })
        rows(activity)[0].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenImageActivity::class.java.name, started.component!!.className)
        assertEquals("file:///pic.jpg", started.getStringExtra("url"))
        assertTrue(waitFor { activity.isFinishing })
    }

    @Test
    fun blockWritesBothWaysEndsAndClosesTheChat() {
        val (me, id, activity) = openChatFromBob()
        activity.findViewById<Toolbar>(R.id.chatToolbar).menu.performIdentifierAction(R.id.mchatblock, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor()
        // Blocking writes both entries: under my id the value is bob, and under bob's id the value
        // is my id.
        assertEquals("bob", value("blockedUsers/$me/bob"))
        assertEquals(me, value("blockedUsers/bob/$me"))
        assertTrue(MainViewModel.CurrentInstance().blockedUsersStore.blockedUsers.value!!.containsKey("bob"))
        assertEquals("terminated", value("chats/$id/status"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun expiredChatOpenedFromTheLikeButtonGetsANewEndTime() {
        val me = ChatTestData.signIn()
        // The chat ended 60 s ago; opening it with ViaLikeButton is expected to move
        // scheduledEndTime, in seconds, past now.
        val id = chat(me, "bob", -60)
        message(id, me, "bob", "hi bob", 120)
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("ChatID", id).putExtra("ViaLikeButton", true)
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        assertTrue(waitFor { (value("chats/$id/scheduledEndTime") as Long) > System.currentTimeMillis() / 1000 })
    }

    @Test
    fun reportWritesTheChosenReason() {
        val (me, _, activity) = openChatFromBob()
        activity.findViewById<Toolbar>(R.id.chatToolbar).menu.performIdentifierAction(R.id.mchatreport, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 2 is the third reason in the list, matched below with BanReason.values()[2].
        dialog.listView.performItemClick(null, 2, 2)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor()
        // The report goes under bob's id and "s-bob", the value that chat() stores beside bob;
        // reporting also blocks bob for me.
        assertEquals(BanReason.values()[2].name, value("reportedUsers/bob/s-bob/reason"))
        assertEquals(me, value("reportedUsers/bob/s-bob/reporter"))
        assertEquals("bob", value("blockedUsers/$me/bob"))
    }

    /** Chooses the camera in the chat and has the camera app write a picture; gives its request. */
    private fun takePicture(activity: ChatActivity): ShadowActivity.IntentForResult {
        // FileProvider's path cache is JVM-wide; each Robolectric test has new app directories
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        installCameraApp(activity)
        activity.findViewById<ViewGroup>(R.id.msgInput).getChildAt(0).performClick()
        // gallery is allowed by default, so the camera is chosen in the dialog
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor()
        // The camera request carries an output Uri in EXTRA_OUTPUT, and a 40 by 30 JPEG at quality
        // 90 is written there, as a camera app would write it.
        val request = shadowOf(activity).nextStartedActivityForResult
        activity.contentResolver.openOutputStream(request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return request
    }

    @Test
    fun cameraPictureUploadsToChatImagesAndSendsTheImageMessage() {
        val (me, id, activity) = openChatFromBob()
        val capture = takePicture(activity).intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        assertEquals("uk.co.dalvebex.wild.fileprovider", capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        // The result carries no data Intent because the picture is already at the output Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertTrue(waitFor { thread(id).size == 2 })
        // The upload is a single non-empty file under ChatImages/<chat id> in filesDir, and its
        // file Uri is the url of the sent message, which follows bob's hi.
        val uploaded = File(activity.filesDir, "firebase-storage/ChatImages/$id").listFiles()!!.single()
        assertTrue(uploaded.length() > 0)
        val sent = thread(id).last().data!!
        assertEquals(Uri.fromFile(uploaded).toString(), sent["url"])
        assertEquals(me, sent["senderID"])
        assertEquals("bob", sent["recipientID"])
    }

    @Test
    fun cameraPictureSentWhenTheScreenWasRecreatedMeanwhile() {
        val me = ChatTestData.signIn()
        val id = chat(me, "bob", 600)
        val controller = start(id)
        waitFor()
        val request = takePicture(controller.get())
        // The picture is requested by one instance and the result goes to the recreated one, so
        // the pending capture has to survive recreation.
        controller.recreate()
        waitFor()
        // The request was started by the old instance, so the result is delivered by its request
        // code rather than through receiveResult.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertTrue(waitFor { thread(id).size == 1 })
        assertEquals("bob", thread(id).single().data!!["recipientID"])
    }

    @Test
    fun galleryPictureUploadsUncompressedAndSendsTheImageMessage() {
        val me = ChatTestData.signIn()
        val id = chat(me, "bob", 600)
        val activity = open(id)
        waitFor()
        activity.findViewById<ViewGroup>(R.id.msgInput).getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // 300 bytes from it.toByte() for 0 to 299; the upload must match them byte for byte, which
        // shows that the picked file is sent unchanged.
        val picked = File(activity.cacheDir, "picked.jpg").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(waitFor { thread(id).size == 1 })
        val uploaded = File(activity.filesDir, "firebase-storage/ChatImages/$id").listFiles()!!.single()
        assertTrue(picked.readBytes().contentEquals(uploaded.readBytes()))
        assertEquals(Uri.fromFile(uploaded).toString(), thread(id).single().data!!["url"])
    }
}

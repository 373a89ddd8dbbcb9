package uk.co.dalvebex.wild.chat

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTime
import org.robolectric.Shadows.shadowOf
import uk.co.dalvebex.wild.ChatAds
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.readValue
import uk.co.dalvebex.wild.firebase.RawChat
import uk.co.dalvebex.wild.firebase.ReadStatus
import java.time.Duration
import java.util.Date

/** Two users' chat data in the Firebase stand-ins, and the waiting that their callbacks need. */
object ChatTestData {
    /** Idles the main looper until cond holds (or about 3 s pass); background work gets time too. */
    fun waitFor(cond: () -> Boolean = { false }): Boolean {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return true
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return cond()
    }

    /** Signs in through the phone-auth stand-in, with the remote config defaults that the launcher
     *  sets; returns the new user id. */
    fun signIn(phone: String = "+447700900123"): String {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        val uid = uk.co.dalvebex.wild.signIn(phone)
        UserProperties.setUserId(null)
        UserProperties.premium = false
        UserProperties.naughty = false
        return uid
    }

    /** chats/<id> between me (initiator) and other, listed under both users; endSeconds from now. */
    fun chat(me: String, other: String, endSeconds: Long, status: String = "active"): String {
        val root = FirebaseDatabase.getInstance().reference
        val ref = root.child("chats").push()
        val now = DateTime.now()
        ref.setValue(RawChat(ReadStatus.read, "s-$me", me, ReadStatus.unread, "s-$other", other, status,
            now.minusMinutes(5).millis, now.millis / 1000 + endSeconds))
        root.child("users").child(me).child("chat").push().setValue(ref.key)
        root.child("users").child(other).child("chat").push().setValue(ref.key)
        return ref.key!!
    }

    fun message(chatId: String, from: String, to: String, text: String?, secondsAgo: Long, url: String? = null) {
        FirebaseFirestore.getInstance().collection("chats").document(chatId).collection("thread").add(
            hashMapOf("created" to Timestamp(Date(System.currentTimeMillis() - secondsAgo * 1000)), "senderID" to from,
                "recipientID" to to, "content" to text, "url" to url))
    }

    /** As a delete of chats/<chatId>/thread/<docId> reaches the app: the stand-in has no delete (the app
     *  calls none), so the document is written without "created" and leaves the thread's ordered query. */
    fun deleteMessage(chatId: String, docId: String) {
        FirebaseFirestore::class.java.getDeclaredMethod("write", String::class.java, String::class.java, Map::class.java)
            .apply { isAccessible = true }.invoke(FirebaseFirestore.getInstance(), "chats/$chatId/thread", docId, emptyMap<String, Any>())
    }

    /** The database value at path, read once through a listener. */
    fun value(path: String): Any? = readValue(path)

    /** chats/<chatId>/thread in Firestore, oldest first. */
    fun thread(chatId: String): List<DocumentSnapshot> {
        val task = FirebaseFirestore.getInstance().collection("chats").document(chatId).collection("thread").orderBy("created").get()
        waitFor { task.isComplete }
        return task.result!!.documents
    }

    /** Serves these remote config values (fetched and activated) and drops ChatAds' JVM-wide
     *  cached answer, so the ads decision is made afresh in this test. */
    fun serveConfig(values: Map<String, Any>) {
        FirebaseRemoteConfig.setServerValues(values)
        FirebaseRemoteConfig.getInstance().fetch(0).addOnSuccessListener { FirebaseRemoteConfig.getInstance().activate() }
        waitFor()
        ChatAds::class.java.getDeclaredField("adsEnabled").apply { isAccessible = true }.set(ChatAds, null)
    }
}

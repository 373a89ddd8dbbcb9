package uk.co.dalvebex.wild

import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Shadows.shadowOf

/** Waiting on the main looper and background work, the signed-in user and the database. */
object AppTestKit {
    fun idleUntil(done: () -> Boolean) = settle(done)

    /** UserProperties outlives a test: its id is set for this one. */
    fun signIn(uid: String) {
        UserProperties.premium
        shadowOf(Looper.getMainLooper()).idle()
        UserProperties.setUserId(uid)
    }

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun read(path: String): Any? = readValue(path)
}

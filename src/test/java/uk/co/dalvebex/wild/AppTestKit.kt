package uk.co.dalvebex.wild

import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Shadows.shadowOf

/** Waiting on the main looper and background work, the signed-in user and the database. */
object AppTestKit {
    fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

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

    fun read(path: String): Any? {
        var value: Any? = null
        var read = false
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
                read = true
            }

            override fun onCancelled(error: DatabaseError) {
                read = true
            }
        })
        idleUntil { read }
        return value
    }
}

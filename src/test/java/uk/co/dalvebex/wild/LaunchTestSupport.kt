package uk.co.dalvebex.wild

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.os.Looper
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Shared by the launch and sign-in tests: runs the main looper (and waits briefly for background
 *  coroutines) until [done] holds. */
fun settle(done: () -> Boolean = { false }) {
    for (i in 0 until 100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
}

/** The next activity [activity] started, once it has started one (null if none within ~2 s). */
fun nextStarted(activity: Activity): Intent? {
    settle { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity
}

/** Gives the phone a camera app, so an ACTION_IMAGE_CAPTURE intent resolves. */
fun installCameraApp(activity: Activity) = shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Capture" } })

/** Signs [number] in through the auth stand-in's phone flow; returns the user id. */
fun signIn(number: String = "+447700900123"): String {
    UserProperties.setUserId(null) // the object outlives the test's Application
    var id: String? = null
    PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, { it.run() },
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            override fun onVerificationFailed(exception: FirebaseException) {}
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                id = verificationId
            }
        })
    settle { id != null }
    FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id!!, PhoneAuthProvider.lastSmsCode()))
    settle { FirebaseAuth.getInstance().currentUser != null }
    return FirebaseAuth.getInstance().uid!!
}

/** The value stored at [path] in the database stand-in, read as the app reads it. */
fun readValue(path: String): Any? {
    var value: Any? = null
    var done = false
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
            done = true
        }
        override fun onCancelled(error: DatabaseError) {}
    })
    settle { done }
    return value
}

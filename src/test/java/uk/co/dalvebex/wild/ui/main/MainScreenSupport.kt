package uk.co.dalvebex.wild.ui.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.RuntimeEnvironment
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.ui.login.MainViewModel
import androidx.lifecycle.ViewModelProviders
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** Shared by the main-screen tests: a signed-in user, the database, and cMainActivity started as the app starts it. */
object MainScreenSupport {
    fun idle(rounds: Int = 10) {
        for (i in 0 until rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in through the phone sign-in stand-in; returns the uid. */
    fun signIn(phone: String = "+447700900123"): String {
        var id: String? = null
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, Executor { it.run() },
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(exception: com.google.firebase.FirebaseException) {}
                override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) { id = verificationId }
            })
        idle(1)
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, PhoneAuthProvider.lastSmsCode()))
        idle(1)
        val uid = FirebaseAuth.getInstance().uid!!
        UserProperties.setUserId(uid)
        UserProperties.premium = false
        return uid
    }

    fun db() = FirebaseDatabase.getInstance().reference

    /** The value stored at path, read once. */
    fun read(path: String): Any? {
        var value: Any? = null
        db().child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle(1)
        return value
    }

    /** Idles until check holds (background threads and coroutines included), at most ~5 s. */
    fun waitFor(check: () -> Boolean): Boolean {
        for (i in 0 until 100) {
            if (check()) return true
            idle(1)
        }
        return check()
    }

    /** Grants the permissions a phone user grants, and loads the remote config defaults as the launcher does. */
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        LocationTracker.removeGeoQuery()
        idle(1)
    }

    /** A signed-in user with both genders set, so the main screen stays. */
    fun signInWithGenders(gender: String = "male", seeking: String = "female"): String {
        prepare()
        val uid = signIn()
        db().child("users").child(uid).child("gender").setValue(gender)
        db().child("users").child(uid).child("genderSeeking").setValue(seeking)
        idle(1)
        return uid
    }

    /** Every activity started since the last call (the app's and its activities'), by class name. */
    fun started(): List<Intent> {
        val list = ArrayList<Intent>()
        while (true) list.add(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return list)
    }

    fun viewModel(a: cMainActivity) = ViewModelProviders.of(a).get(MainViewModel::class.java)

    fun startMain(): ActivityController<cMainActivity> {
        val c = Robolectric.buildActivity(cMainActivity::class.java).setup()
        idle()
        return c
    }
}

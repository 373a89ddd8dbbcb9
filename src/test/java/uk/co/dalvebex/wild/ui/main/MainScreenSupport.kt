package uk.co.dalvebex.wild.ui.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.RuntimeEnvironment
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.R
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.ui.login.MainViewModel
import androidx.lifecycle.ViewModelProviders

/** Shared by the main-screen tests: a signed-in user, the database, and MainActivity started as the app starts it. */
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
        val uid = uk.co.dalvebex.wild.signIn(phone)
        UserProperties.setUserId(uid)
        UserProperties.premium = false
        return uid
    }

    fun db() = FirebaseDatabase.getInstance().reference

    /** The value stored at path, read once. */
    fun read(path: String): Any? = uk.co.dalvebex.wild.readValue(path)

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
        // FileProvider's path cache and the view-model factory keep the first test's app and its directories JVM-wide;
        // each Robolectric test has a new Application
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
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

    fun viewModel(a: MainActivity) = ViewModelProviders.of(a).get(MainViewModel::class.java)

    fun startMain(): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return c
    }
}

/*
 * Covers NoInternetActivity from two sides. InternetConnectivityMonitor opens and closes it as the
 * Firebase database goes offline and online. The screen's own button and its response to
 * connectivity broadcasts are driven through the shadowed ConnectivityManager. settle() is called
 * after each change, before the started activity or the finishing state is checked.
 */
package uk.co.dalvebex.wild

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoInternetActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun monitorOpensScreenWhenConnectionDropsAndClosesItWhenBack() {
        InternetConnectivityMonitor.getInstance().startMonitoring()
        settle()
        // While the database is connected, starting the monitor opens nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        FirebaseDatabase.getInstance().goOffline()
        settle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(NoInternetActivity::class.java.name, opened?.component?.className)
        // The started intent is built into a real activity so that goOnline has a screen to close.
        val screen = Robolectric.buildActivity(NoInternetActivity::class.java, opened).setup().get()
        FirebaseDatabase.getInstance().goOnline()
        settle()
        assertTrue(screen.isFinishing)
        // Once gone, the screen is no longer held for the monitor
        Robolectric.buildActivity(NoInternetActivity::class.java, opened).setup().pause().stop().destroy()
        assertNull(NoInternetActivity.instance)
    }

    @Test
    fun buttonAndNetworkBroadcastCloseOnlyWhenConnected() {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network, the button only shows the no_internet toast, and a
        // CONNECTIVITY_ACTION broadcast leaves the screen open.
        network.setActiveNetworkInfo(null)
        val screen = Robolectric.buildActivity(NoInternetActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.dummy_button).performClick()
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
        assertFalse(screen.isFinishing)

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
        assertTrue(screen.isFinishing)

        // With wifi still connected, a fresh screen closes on the first button press.
        val again = Robolectric.buildActivity(NoInternetActivity::class.java).setup().get()
        again.findViewById<View>(R.id.dummy_button).performClick()
        assertTrue(again.isFinishing)
    }
}

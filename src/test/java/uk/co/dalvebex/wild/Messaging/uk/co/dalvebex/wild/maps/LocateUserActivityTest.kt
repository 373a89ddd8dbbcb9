/*
 * Opens LocateUserActivity with lat 51.5 and long -0.12 extras and checks the map it shows, its
 * close button and its swipe gesture. open() builds the activity through setup and idles the main
 * looper so posted work has run. Each map test asks the SupportMapFragment for its GoogleMap and
 * idles again so the callback has set it. Whether the geocoder returns nothing or throws, the
 * single circle is expected to be centred on the user's own point.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.maps

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.IOException
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ViewIds

@RunWith(RobolectricTestRunner::class)
class LocateUserActivityTest {
    private fun open(): LocateUserActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LocateUserActivity::class.java)
            .putExtra("lat", 51.5).putExtra("long", -0.12)
        val activity = Robolectric.buildActivity(LocateUserActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun mapCentresOnTheUserAndCirclesThePlace() {
        val activity = open()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.gmapp) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        val camera = map!!.cameraPosition
        assertEquals(51.5, camera.target.latitude, 1e-9)
        assertEquals(-0.12, camera.target.longitude, 1e-9)
        assertEquals(10f, camera.zoom)
        val circle = map!!.circles.single()
        // No geocoder result here: the circle is drawn around the user's own point.
        assertEquals(51.5, circle.center.latitude, 1e-9)
        assertEquals(-0.12, circle.center.longitude, 1e-9)
        // The circle is expected to be 6000 metres across its radius, with the camera at zoom 10
        // on the user's point.
        assertEquals(6000.0, circle.radius, 0.0)

        activity.findViewById<ImageView>(ViewIds.closeButton).performClick()
        assertTrue(activity.isFinishing)
    }

    /** A device without network: the platform geocoder throws. */
    @Implements(Geocoder::class)
    class OfflineGeocoder {
        /**
         * Every reverse lookup throws IOException, as the platform geocoder does when the network
         * is unavailable.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("grpc failed")
    }

    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun withoutGeocodingTheMapStillCirclesTheUser() {
        val activity = open()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.gmapp) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(51.5, map!!.circles.single().center.latitude, 1e-9)
        // A failed lookup must not close the screen.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rightSwipeDismissesOthersDoNot() {
        // Sends a down at (100, 500), a move halfway after 10 ms and an up at the full offset
        // after 20 ms, all sharing one down time.
        fun swipe(a: LocateUserActivity, dx: Float, dy: Float) {
            val t = SystemClock.uptimeMillis()
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 500f, 0))
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100f + dx / 2, 500f + dy / 2, 0))
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100f + dx, 500f + dy, 0))
        }
        val activity = open()
        // A 300-pixel leftward drag and a rightward one that also drops 400 pixels both leave the
        // screen open; only the flat 300-pixel rightward drag finishes it.
        swipe(activity, -300f, 0f)
        swipe(activity, 300f, 400f)
        assertFalse(activity.isFinishing)
        swipe(activity, 300f, 0f)
        assertTrue(activity.isFinishing)
    }
}

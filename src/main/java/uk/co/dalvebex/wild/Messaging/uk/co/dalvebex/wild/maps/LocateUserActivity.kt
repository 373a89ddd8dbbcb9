/*
 * Shows a borderless dialog-sized window holding a static map centred on the "lat" and "long"
 * extras of the starting intent, with a translucent 6 km circle at the geocoded address or at the
 * raw point. onCreate sizes the window, wires the close and click-blocking buttons, and hands the
 * map fragment to MapReadyNotifier. MapReadyNotifier calls onMapReady only once both the layout
 * and the map are ready. onMapReady reads latitude and longitude, so those fields must be set
 * before that callback runs.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.maps

import android.content.res.Resources
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.View
import android.view.Window
import android.widget.ImageView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.util.Locale
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ViewIds

class LocateUserActivity : SwipeDismissActivity(), MapReadyNotifier.MapReadyCallback {
    /**
     * Uses the whole-device metrics from Resources.getSystem(), not the activity's own
     * configuration.
     */
    val displayHeight: Int get() = Resources.getSystem().getDisplayMetrics().heightPixels;
    val displayWidth: Int get() = Resources.getSystem().getDisplayMetrics().widthPixels;

    private lateinit var  map: GoogleMap
    private var latitude = 0.0
    private var longitude = 0.0

    fun resizeDialogWindow() {
        val window = this.window
        val wlp = window.attributes

        // A dim amount of zero leaves whatever is behind the window undimmed.
        wlp.dimAmount = 0.0f

        // Two thirds of the screen height; for example, 1920 px gives a 1280 px window.
        wlp.height = (displayHeight*0.6666666666666666).toInt()
        // Nine tenths of the screen width; for example, 1080 - 108 gives 972 px.
        wlp.width = (displayWidth-displayWidth/10.0).toInt()

        //Set the new window attributes
        window.attributes = wlp
    }

    override fun onMapReady(map: GoogleMap?) {
        if (map != null) {
            this.map = map
            // Zoom level 10 centred on the raw intent point, before any geocoding result is known.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 10f))

            val uiSettings = map.uiSettings
            uiSettings.setMapToolbarEnabled(false)
            // With every gesture off, the map stays fixed at the preset camera.
            map.uiSettings.setAllGesturesEnabled(    false)

            val geocoder = Geocoder(this, Locale.getDefault())
            // Without network or a geocoding service the lookup throws; the circle then marks the
            // user's own point.
            val addresses = try { geocoder.getFromLocation(latitude, longitude, 1) } catch (e: IOException) { null }
            // Only the first match is used, and an empty or null result falls back to the raw
            // coordinates.
            val address: Address? = if (addresses != null && addresses.size > 0) addresses[0] else null
            // Each coordinate falls back on its own, so a missing address keeps the intent point.
            var commonLongitude = address?.longitude ?: longitude
            var commonLatitude = address?.latitude  ?: latitude

            val circle = CircleOptions()
            circle.center(LatLng(commonLatitude, commonLongitude))
            // The radius is in metres.
            circle.radius(6000.0)
            // The colour is ARGB, and the 0x70 alpha byte makes the fill semi-transparent.
            circle.fillColor(0x70C971A3)
            // Zero width draws no outline.
            circle.strokeWidth(0f)
            map.addCircle(circle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before the content is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= 21) {
            var w:Window =  getWindow(); // in Activity's onCreate() for instance
           w.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            w.setExitTransition(Explode());
        }

        super.onCreate(savedInstanceState)

        // Resizing happens before the layout is inflated into the window.
        resizeDialogWindow()
        setContentView(R.layout.activity_locate_user)

        var options = GoogleMapOptions().liteMode(true).mapToolbarEnabled(false)
        val fragment  = supportFragmentManager.findFragmentById(R.id.gmapp) as SupportMapFragment

        // Giving the view a click listener makes it clickable, so taps stop there instead of
        // reaching views beneath it.
        findViewById<ImageView>(ViewIds.clickBlocker).setOnClickListener(NoOpClickListener)

        val mapReadyNotifier =  MapReadyNotifier(fragment, this)

        // A missing extra yields 0.0, which centres the map on latitude 0, longitude 0.
        latitude  = intent.getDoubleExtra("lat", 0.0)
        longitude = intent.getDoubleExtra("long", 0.0)

        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

    }

    fun preventClicks(v: View)  {

    }
}

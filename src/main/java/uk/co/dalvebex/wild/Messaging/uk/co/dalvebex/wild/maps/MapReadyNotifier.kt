package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.maps

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment

class MapReadyNotifier(private val mapFragment:  SupportMapFragment, private val toBeNotified: MapReadyCallback) : ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {
    private val view: View? = mapFragment.view
    private var map: GoogleMap? = null
    /**
     * `true` when the `OnGlobalLayout` callback has been triggered.
     */
    private var layoutDone = false

    /**
     * `true` when Google Map has been fully loaded and is ready to be used.
     */
    private var mapReady = false

    init {
        waitForLayout()
    }

    private fun notifyIfReady() {
        if (layoutDone && mapReady) {
            toBeNotified.onMapReady(map)
        }
    }

    private fun waitForLayout() {
        // Wait for the layout to be complete before loading the map.
        if (view == null || (view.width != 0 && view.height != 0)) {
            layoutDone = true
        } else {
            view.viewTreeObserver.addOnGlobalLayoutListener(this)
        }

        // Start loading the map.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap?) {
        if (map != null) {
            this.map =  map
            mapReady = true
            notifyIfReady()
        }
    }

    override fun onGlobalLayout() {
        // Make sure to only receive this callback once by unregistering this as the listener.
        if (Build.VERSION.SDK_INT < 16) {
            view?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
        } else {
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        }

        // Indicate that the layout has been done and see if we are ready to notify.
        layoutDone = true
        notifyIfReady()
    }

    interface MapReadyCallback {
        /**
         * Triggered when Google Map is ready to be used.
         */
        fun onMapReady(map: GoogleMap?)
    }
}

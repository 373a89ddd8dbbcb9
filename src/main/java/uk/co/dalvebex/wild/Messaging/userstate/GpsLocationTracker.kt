/*
 * Registers a GPS listener that forwards each position to LocationUpdateListener. It keeps the
 * LocationManager so that stopGpsUpdates can unregister the same listener instance. If GPS is
 * switched off, it prompts the user to open location settings.
 */
package uk.co.dalvebex.wild.Messaging.userstate

import android.app.AlertDialog
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager

class GpsLocationTracker {
    private val locationListener: LocationListener = LocationUpdateListener()
    private var locationManager: LocationManager? = null

    private fun showGpsDisabledDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", OpenLocationSettingsListener(context))
                .setNegativeButton("No", CancelDialogListener.instance)
        val alert = builder.create()
        alert.show()
    }

    fun requestGpsUpdates(context: Context): Boolean {
        // Uses the application context so the stored manager does not hold on to the caller.
        locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        if (!locationManager?.allProviders?.contains(LocationManager.GPS_PROVIDER)!!) return false

        val manager = locationManager ?: return false

        // The dialog is only a prompt, and registration still goes ahead while GPS is off.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) showGpsDisabledDialog(context)

        try {
            // A minimum time of 0 ms with a 1000 m minimum distance means updates come only after
            // moving about a kilometre. A missing location permission raises SecurityException,
            // which gives false.
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000f, locationListener)
        } catch (e: SecurityException) {
            return false
        }
        return true
    }

    fun stopGpsUpdates() {
        // Does nothing if requestGpsUpdates never stored a manager.
        locationManager?.removeUpdates(locationListener)
    }
}

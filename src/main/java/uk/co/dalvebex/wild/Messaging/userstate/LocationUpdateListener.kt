/*
 * Receives GPS fixes and saves each one as the current user's GeoLocation through LocationTracker.
 * Any failure is logged and passed to LocationTracker.handleSetupError. The provider and status
 * callbacks are left empty.
 */
package uk.co.dalvebex.wild.Messaging.userstate

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import com.firebase.geofire.GeoLocation
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.UserProperties

internal class LocationUpdateListener : LocationListener {
    override fun onLocationChanged(location: Location) {
        try {
            LocationTracker.saveLocation(UserProperties.GetUserID(), GeoLocation(location.latitude, location.longitude))
        } catch (e: Exception) {
            Log.e("AndroidLocation", "androidlocation error: " + e.message)
            LocationTracker.handleSetupError(e)
        }
    }

    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
}

/*
 * Turns a distance in meters into a display label: a fixed label when two user and remote flags
 * are both set, otherwise "Nearby", "less than N km" or "more than 1000km", picked from fixed
 * kilometre bins.
 */
package uk.co.dalvebex.wild.firebase

import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags

object DistanceLabels {
    @JvmStatic
    fun formatDistance(fetchedDistanceMeters: Double): String {
        if (UserProperties.naughty && RemoteFlags.naughtyAntarcticaEnabled) return MyApp.appContext
            .getString(R.string.LessThan) + " 50km" else {
            // used to display correct label
            val bins = arrayOf(1, 10, 20, 50, 100, 200, 500, 1000)
            var i = 0
            while (i < 8) {
                // The loop stops at the first bin above the distance in km, so 15000 m is 15 km: 1
                // and 10 fail and 20 wins, giving i = 2 and "LessThan 20km". Under 1 km gives i =
                // 0, and past 1000 km gives i = 8.
                if (bins[i] > fetchedDistanceMeters / 1000) {
                    break
                }
                i++
            }
            val label: String
            if (i == 0) label =
                MyApp.appContext.getString(R.string.Nearby) else if (i == 8) label =
                MyApp.appContext
                    .getString(R.string.MoreThan) + " " + bins[7] + "km" else label =
                MyApp.appContext.getString(R.string.LessThan) + " " + bins[i] + "km"
            return label
        }
    }
}

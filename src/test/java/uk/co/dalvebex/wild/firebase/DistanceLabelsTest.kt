/*
 * Checks that formatDistance maps a distance in metres to a text bin. A second test checks that
 * naughty users get a fixed label only once a remote config flag is active.
 */
package uk.co.dalvebex.wild.firebase

import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dalvebex.wild.UserProperties

@RunWith(RobolectricTestRunner::class)
class DistanceLabelsTest {
    @Test
    fun distancesFallIntoTheirKilometreBins() {
        assertEquals("Nearby", DistanceLabels.formatDistance(500.0))
        assertEquals("Less than 20km", DistanceLabels.formatDistance(15000.0))
        assertEquals("Less than 1000km", DistanceLabels.formatDistance(999000.0))
        // Exactly 1000000 m, which is 1000 km, falls in the upper bin, so the "Less than 1000km"
        // bin does not include its bound.
        assertEquals("More than 1000km", DistanceLabels.formatDistance(1000000.0))
    }

    @Test
    fun naughtyUsersSeeEveryoneAtUnderFiftyOnlyWhenTheFlagIsOn() {
        // The naughty flag is global, so the finally block resets it for the tests that follow.
        UserProperties.naughty = true
        try {
            assertEquals("Nearby", DistanceLabels.formatDistance(500.0))
            FirebaseRemoteConfig.setServerValues(mapOf("androidNaughtyAntarcticaEnabled" to true))
            FirebaseRemoteConfig.getInstance().fetch(0)
            FirebaseRemoteConfig.getInstance().activate()
            // Idling the main looper lets fetch and activate complete before the label is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Less than 50km", DistanceLabels.formatDistance(500.0))
        } finally {
            UserProperties.naughty = false
        }
    }
}

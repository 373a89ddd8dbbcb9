package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device

import android.app.Activity
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import uk.co.dalvebex.wild.AppTestKit.idleUntil
import uk.co.dalvebex.wild.AppTestKit.read
import uk.co.dalvebex.wild.AppTestKit.signIn
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class DeviceChecksTest {
    @Test
    fun emulatorIsReportedToTheNaughtyList() {
        signIn("d1")
        DeviceChecks.configureRootDetection(RuntimeEnvironment.getApplication())
        idleUntil { false }
        assertNull(read("naughtyList/d1"))

        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys")
        DeviceChecks.configureRootDetection(RuntimeEnvironment.getApplication())
        idleUntil { read("naughtyList/d1") != null }
        assertNotNull(read("naughtyList/d1"))
    }

    @Test
    fun verificationRunsWhenDueAndFollowsPlayServicesAvailability() {
        signIn("d2")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val verifier = DeviceVerifier()
        // Google Play services is not installed here, so the verifier stays off.
        assertFalse(verifier.initialize(activity, "key"))

        val never = PreferenceStore.getLastDeviceVerification()
        DeviceChecks.runVerificationIfDue(verifier, 0, activity)
        assertEquals(never.millis.toDouble(), PreferenceStore.getLastDeviceVerification().millis.toDouble(), 60000.0)

        DeviceChecks.runVerificationIfDue(verifier, 30, activity)
        val ran = PreferenceStore.getLastDeviceVerification()
        assertEquals(DateTime.now().millis.toDouble(), ran.millis.toDouble(), 5000.0)
        PreferenceStore.setLastDeviceVerification(ran.minusMinutes(20))
        DeviceChecks.runVerificationIfDue(verifier, 30, activity)
        assertEquals(ran.minusMinutes(20), PreferenceStore.getLastDeviceVerification())
        idleUntil { false }
        assertNull(read("SN/d2"))
    }
}

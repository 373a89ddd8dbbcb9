/*
 * Exercises DeviceChecks and DeviceVerifier under Robolectric against the test database that
 * read() looks into. Emulator detection runs twice, first on Robolectric's default build and then
 * with an emulator build fingerprint, and only the second run may write naughtyList/<uid>. The
 * verification tests drive runVerificationIfDue with an interval and the last-verification time
 * kept in PreferenceStore. With Play services shadowed as present, they check that the SN/<uid>
 * record carries the attestation response and its nonce.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import uk.co.dalvebex.wild.AppTestKit.idleUntil
import uk.co.dalvebex.wild.AppTestKit.read
import uk.co.dalvebex.wild.AppTestKit.signIn
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.signInWithGenders
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.startMain
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class DeviceChecksTest {
    @Test
    fun emulatorIsReportedToTheNaughtyList() {
        signIn("d1")
        DeviceChecks.configureEmulatorDetection(RuntimeEnvironment.getApplication())
        // The condition never holds, so the wait runs its full course before the check that the
        // default build was not reported.
        idleUntil { false }
        assertNull(read("naughtyList/d1"))

        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys")
        DeviceChecks.configureEmulatorDetection(RuntimeEnvironment.getApplication())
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

        // Read before any run, so the comparison below shows that an interval of 0 leaves the
        // stored time within a minute of this value.
        val never = PreferenceStore.getLastDeviceVerification()
        DeviceChecks.runVerificationIfDue(verifier, 0, activity)
        assertEquals(never.millis.toDouble(), PreferenceStore.getLastDeviceVerification().millis.toDouble(), 60000.0)

        // With 30 the check is due and the time is stamped now, within 5 seconds; set back 20
        // minutes, the next call with 30 is not due and leaves it as set.
        DeviceChecks.runVerificationIfDue(verifier, 30, activity)
        val ran = PreferenceStore.getLastDeviceVerification()
        assertEquals(DateTime.now().millis.toDouble(), ran.millis.toDouble(), 5000.0)
        PreferenceStore.setLastDeviceVerification(ran.minusMinutes(20))
        DeviceChecks.runVerificationIfDue(verifier, 30, activity)
        assertEquals(ran.minusMinutes(20), PreferenceStore.getLastDeviceVerification())
        idleUntil { false }
        // The stamp moved even though the verifier is off, but nothing may reach SN/d2.
        assertNull(read("SN/d2"))
    }

    /** Play services as a phone that has them reports it (shadows-playservices 4.9 does not load on Robolectric 4.18.1). */
    @Implements(GoogleApiAvailability::class)
    class PlayServicesPresent {
        /**
         * Answers SUCCESS for any context and minimum version, so every availability check sees
         * Play services present.
         */
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int) = ConnectionResult.SUCCESS
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun withPlayServicesTheDueCheckStoresTheAttestation() {
        val uid = signInWithGenders()
        // verify runs on its own thread, and its listeners add a fragment to MainActivity from there
        startMain()
        assertTrue(waitFor { read("SN/$uid") != null })
        val sn = read("SN/$uid") as Map<*, *>
        // The response is a dot-separated token whose second part, base64url-decoded, is JSON; its
        // nonce must equal the stored nonce once surrounding whitespace is trimmed.
        val payload = JSONObject(String(Base64.decode((sn["response"] as String).split(".")[1], Base64.URL_SAFE)))
        assertEquals((sn["nonce"] as String).trim(), payload.getString("nonce"))
        assertEquals("", sn["error"])
    }
}

/*
 * Device-integrity checks that flag the current user in Firebase Realtime Database. Emulator
 * detection runs asynchronously, and on a positive result NaughtyListCallback writes the user's ID
 * under naughtyList with the current epoch seconds. runVerificationIfDue rate-limits
 * DeviceVerifier runs through the last-verification time kept in PreferenceStore. The file also
 * adds a Context extension that resolves a lower-case country code.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.database.FirebaseDatabase
import com.framgia.android.emulator.EmulatorDetector
import com.framgia.android.emulator.EmulatorDetector.OnEmulatorDetectorListener
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore
import uk.co.dalvebex.wild.UserProperties
import java.util.Locale

object DeviceChecks {

    fun ByteArray.toBase64Str(): String {
        return Base64.encodeToString(this, Base64.DEFAULT)
    }

    object NaughtyListCallback : OnEmulatorDetectorListener {
        override fun onResult(isEmulator: Boolean) {
            if (isEmulator) {
                reportNaughtyList()
            }
        }
    }

    fun runVerificationIfDue(verifier: DeviceVerifier, frequencyMins: Long, context: Activity) {
        if (frequencyMins <= 0) return // disabled
        // The due time is the last run plus the period: a last run at 10:00 with 30 minutes gives
        // 10:30, so calls before 10:30 do nothing.
        val nextVerificationDue = PreferenceStore.getLastDeviceVerification().plusMinutes(frequencyMins.toInt())
        when {
            nextVerificationDue.isAfterNow -> {
                // not due yet
            }
            else -> {
                // The time is stamped before the thread starts, so a slow or failing verify still
                // waits a full period, and calls made meanwhile start no second run.
                PreferenceStore.setLastDeviceVerification(DateTime.now())
                val t = Thread {
                    verifier.verify(context)
                }
                t.start()
            }
        }
    }

    fun configureEmulatorDetection(context: Context) {
        val detector = EmulatorDetector.with(context)
        detector.setCheckTelephony(true)
        detector.addPackageName("com.bluestacks")
        detector.setDebug(false)
        detector.detect(NaughtyListCallback)
    }

    /**
     * Overwrites any earlier entry for the user with the time in whole seconds, so
     * 1,700,000,000,500 ms is stored as 1700000000.
     */
    fun reportNaughtyList() {
        val database = FirebaseDatabase.getInstance()
        database.reference
                .child("naughtyList")
                .child(UserProperties.GetUserID())
                .setValue(
                        DateTime().millis / 1000)
                .addOnFailureListener(LocationFailureLogger)
    }

    object LocationFailureLogger : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.e("Location", "failure: " + e.message)
        }
    }
}

/**
 * The SIM's ISO country code in lower case (e.g. "gb"), or the locale's country when there is no
 * SIM.
 */
fun Context.getCountryCode(): String {
    val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val simCountry = manager?.simCountryIso
    return (if (simCountry.isNullOrEmpty()) Locale.getDefault().country else simCountry).lowercase(Locale.ROOT)
}

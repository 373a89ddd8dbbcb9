/*
 * Requests a SafetyNet attestation for the current user and stores its outcome in Firebase
 * Realtime Database under SN/<user ID>. initialize records the API key and whether Play services
 * meet the required version. verify then builds a nonce, calls attest, and hands either listener a
 * writer that saves one SNResult. Success stores the JWS response with an empty error, and failure
 * stores an empty response with a status code or message. Each record also carries the request
 * time in epoch seconds and the Base64 nonce.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.FirebaseDatabase
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device.DeviceChecks.toBase64Str
import uk.co.dalvebex.wild.UserProperties
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.util.Random

/**
 * Call initialize before verify. apikey is lateinit, and verify does nothing while
 * playServicesAvailable is false.
 */
class DeviceVerifier {

    /**
     * SecureRandom, so the nonce bytes cannot be predicted from earlier ones.
     */
    private val random: Random = SecureRandom()
    private lateinit var apikey: String
    private var playServicesAvailable: Boolean = false

    /**
     * The payload is 24 random bytes followed by the user ID in UTF-8, so the ID "abc" gives 27
     * bytes; it returns null only if a write throws.
     */
    private fun buildNoncePayload(userId: String): ByteArray? {
        val bos = ByteArrayOutputStream()
        val nonce = ByteArray(24)
        random.nextBytes(nonce)
        try {
            bos.write(nonce)
            bos.write(userId.toByteArray(Charsets.UTF_8))
        } catch (e: IOException) {
            return null
        }
        return bos.toByteArray()
    }

    fun verify(context: Activity) {
        if (!playServicesAvailable) return
        val nonceData = buildNoncePayload(UserProperties.GetUserID())
        if (nonceData != null) {
            // Each call overwrites the user's previous record rather than adding a new one.
            val writer = fun(result: SNResult) {
                val database = FirebaseDatabase.getInstance()
                database.reference
                        .child("SN")
                        .child(UserProperties.GetUserID())
                        .setValue(result)
                        .addOnFailureListener(WriteFailureLogger)
            }

            // Taken before attest is called, so the record holds the request time, not the reply
            // time.
            val ts = DateTime.now().millis / 1000

            // The listeners are bound to the Activity, so the Tasks API removes them when it
            // stops, and a result arriving after that writes no record.
            SafetyNet.getClient(context)
                    .attest(nonceData, apikey)
                    .addOnSuccessListener(context, SafetyNetSuccessListener(
                            writer,
                            ts,
                            nonceData
                    ))
                    .addOnFailureListener(context, SafetyNetFailureListener(
                            writer,
                            ts,
                            nonceData
                    ))
        }
    }

    /**
     * Returns true only when Play services report SUCCESS for minimum version 13000000; otherwise
     * every later verify call returns at once.
     */
    fun initialize(context: Context, api_key: String): Boolean {
        apikey = api_key
        playServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context,
                        13000000) == ConnectionResult.SUCCESS
        return playServicesAvailable
    }

    /**
     * The jwsResult is stored as received, with no check of its contents here.
     */
    internal class SafetyNetSuccessListener
    constructor(
            private val writer: (SNResult) -> Unit,
            private val timestamp: Long,
            private val nonce: ByteArray
    ) : OnSuccessListener<SafetyNetApi.AttestationResponse> {
        override fun onSuccess(response: SafetyNetApi.AttestationResponse) {
            writer(SNResult(
                    UserProperties.GetUserID(),
                    timestamp,
                    nonce.toBase64Str(),
                    response.jwsResult,
                    ""
            ))
        }
    }

    object WriteFailureLogger : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.e("AntiFraud", "Failed to write to firebase " + e.message)
        }
    }

    internal class SafetyNetFailureListener
    constructor(
            private val writer: (SNResult) -> Unit,
            private val timestamp: Long,
            private val nonce: ByteArray
    ) : OnFailureListener {
        override fun onFailure(e: Exception) {
            // ApiException records its status code as text. Other exceptions record their message, with a
            // fixed fallback when it is null.
            if (e is ApiException) {

                writer(SNResult(
                        UserProperties.GetUserID(),
                        timestamp,
                        nonce.toBase64Str(),
                        "",
                        e.statusCode.toString()
                ))
            } else {
                writer(SNResult(
                        UserProperties.GetUserID(),
                        timestamp,
                        nonce.toBase64Str(),
                        "",
                        e.message ?: "unknown error!"
                ))
            }
        }
    }
}

package uk.co.dalvebex.wild

import android.content.Context
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper, and waits for background coroutines, until done() holds (or ~5 s pass);
 * without done, for half a second.
 */
fun settle(done: (() -> Boolean)? = null): Boolean {
    repeat(if (done == null) 10 else 100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done != null && done()) return true
        Thread.sleep(50)
    }
    return false
}

/** The stand-in database's value at path, read once. */
fun readValue(path: String): DataSnapshot {
    var snapshot: DataSnapshot? = null
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(s: DataSnapshot) { snapshot = s }
        override fun onCancelled(e: DatabaseError) {}
    })
    settle { snapshot != null }
    return snapshot!!
}

/**
 * The test's own client of the billing stand-in, whose owned purchases outlive a test: it empties
 * the store first.
 */
fun emptyBillingStore(context: Context): BillingClient {
    val store = BillingClient.newBuilder(context).setListener { _, _ -> }.build()
    store.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {}
        override fun onBillingServiceDisconnected() {}
    })
    settle { store.isReady }
    for (type in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
        store.queryPurchases(type).purchasesList.forEach {
            store.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) { _, _ -> }
        }
    }
    settle()
    return store
}

/** Signs in by phone on the auth stand-in; UserProperties then reads this user's id. Returns it. */
fun signIn(phone: String = "+447700900123"): String {
    var verificationId: String? = null
    PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, { it.run() },
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            override fun onVerificationFailed(exception: FirebaseException) {}
            override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
        })
    settle { verificationId != null }
    FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId!!, PhoneAuthProvider.lastSmsCode()))
    settle { FirebaseAuth.getInstance().currentUser != null }
    UserProperties.setUserId(null)
    return UserProperties.GetUserID()
}

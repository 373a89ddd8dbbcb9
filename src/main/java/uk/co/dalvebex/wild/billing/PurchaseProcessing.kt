/*
 * Records purchases in the realtime database. Each order ID is first checked with a suspending
 * read, and unseen orders are then written as RawAndroidPurchaseID entries, keyed by the dot-free
 * order ID, under OTP_orderIDs for chat revivals or SUB_orderIDs for subscriptions.
 */
package uk.co.dalvebex.wild.billing

import android.util.Log
import com.android.billingclient.api.Purchase
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.awaitValue
import uk.co.dalvebex.wild.UserProperties

class PurchaseProcessing() {

    /**
     * A null chatID is logged and nothing is written.
     */
    public suspend fun ReviveChat(purchase: Purchase,  chatID: String?) {
        if(chatID == null) {
            Log.wtf("PlayBilling", "Successful purchase but no chatID to revive!")
            return
        }

        val orderID = purchase.orderId
        // An order already present at the checked path returns early without writing.
        if(!purchaseIDIsUnique(orderID)) {
            return
        }

        val metadata = RawAndroidPurchaseID(DateTime.now(), UserProperties.GetUserID(), purchase.sku, chatID)

        var database = FirebaseDatabase.getInstance()
        var orderIDsRef = database.reference
            .child("purchases")
            .child("android")
            .child("OTP_orderIDs")
        // The write's completion, success or failure, is passed to DatabaseWriteListener.
        orderIDsRef
            .child(orderID.EncodeForFirebase())
            .setValue(metadata)
            .addOnCompleteListener(DatabaseWriteListener)

    }

    internal  suspend fun purchaseIDIsUnique(  id: String): Boolean {
        val database = FirebaseDatabase.getInstance()
        // The check reads purchases/orderIDs, while the writes go under purchases/android.
        val orderRef = database.reference
            .child("purchases")
            .child("orderIDs")
            .child(id.EncodeForFirebase())

        // Suspends until a single read of the key completes.
        val snapshot: DataSnapshot = orderRef
            .awaitValue()
        // An absent node reads as null, which means the order has not been recorded.
        return snapshot.value == null
    }

    suspend fun validatePurchase(purchase: Purchase) {
        if(!purchaseIDIsUnique(purchase.orderId)) {
            return
        }
        // Subscriptions are stored with an empty chatID, and the write's completion is not
        // observed.
        FirebaseDatabase.getInstance().reference
            .child("purchases")
            .child("android")
            .child("SUB_orderIDs")
            .child(purchase.orderId.EncodeForFirebase())
            .setValue(RawAndroidPurchaseID(DateTime.now(), UserProperties.GetUserID(), purchase.sku, ""))
    }
}

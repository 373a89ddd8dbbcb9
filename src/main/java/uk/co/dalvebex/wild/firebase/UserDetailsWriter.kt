/*
 * Writes the platform, android, and a fixed app version code, 84, under users/<userID>; the two
 * setValue calls are separate writes.
 */
package uk.co.dalvebex.wild.firebase

import com.google.firebase.database.FirebaseDatabase

fun recordUserDetails(userID: String) {

    val database = FirebaseDatabase.getInstance()
    val platformRef = database.getReference().child("users").child(userID).child("platform")
    platformRef.setValue(Platform.android)

    // app version code
    val appVersionRef = database.getReference().child("users").child(userID).child("appVersion")
    appVersionRef.setValue(84)
}

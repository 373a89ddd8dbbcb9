/*
 * Extends a session so that it ends the given duration from now, by rewriting its total duration
 * in the database, then shows a toast.
 */
package uk.co.dalvebex.wild.Messaging

import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import org.joda.time.Duration
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ToastUtils
import uk.co.dalvebex.wild.firebase.Session

fun Session.extendSession(context: Context, duration: Duration) {

    val remaining = this.remainingMillis
    val diff = duration.millis - remaining
    // The stored duration is scaled by 60000 and shifted by the gap between target and remaining
    // time; e.g. duration 10, 120000 ms left and a 5-minute target give 600000 + 180000 = 780000,
    // written as a string.
    val newDuration = this.duration * 60 * 1000 + diff

    val sessionsRef = FirebaseDatabase.getInstance().reference.child("sessions")
    sessionsRef.child(this.sessionId).child("duration").setValue(newDuration.toString())

    val appContext = MyApp.appContext
    ToastUtils.showShortToast(appContext, appContext.getString(R.string.SessionExtended))
}

/*
 * Suspending wrapper that reads a database location once and returns its snapshot, or throws the
 * database error converted to an exception.
 */
package uk.co.dalvebex.wild.Messaging

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun DatabaseReference.awaitValue(): DataSnapshot {
    // The wait runs in GlobalScope, so cancelling the caller abandons the await but not the
    // pending read.
    return GlobalScope.async {
        // A single-value listener fires once, so the continuation is resumed only once.
        suspendCoroutine<DataSnapshot> { continuation ->
            addListenerForSingleValueEvent(ValueEventListenerAdapter({
                continuation.resume(it)
            }, {
                continuation.resumeWithException(it.toException())
            }))
        }
    }.await()
}

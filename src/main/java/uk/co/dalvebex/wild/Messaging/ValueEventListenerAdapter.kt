/*
 * Lets a Firebase Realtime Database ValueEventListener be built from two lambdas: each snapshot
 * goes to onDataChange and each cancellation error goes to onError.
 */
package uk.co.dalvebex.wild.Messaging

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ValueEventListenerAdapter(
  private val onDataChange: (dataSnapshot: DataSnapshot) -> Unit,
  private val onError: (error: DatabaseError) -> Unit
) : ValueEventListener {
  override fun onCancelled(error: DatabaseError) {
    onError.invoke(error)
  }

  override fun onDataChange(data: DataSnapshot) {
    onDataChange.invoke(data)
  }
}

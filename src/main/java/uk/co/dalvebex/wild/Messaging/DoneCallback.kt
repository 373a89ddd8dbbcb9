/*
 * Callback with one argument-free method, onDone, for implementers to be notified through.
 */
package uk.co.dalvebex.wild.Messaging

interface DoneCallback {
    fun onDone()
}

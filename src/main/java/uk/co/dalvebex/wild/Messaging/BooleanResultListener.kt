/*
 * Callback interface that hands a single true-or-false outcome to its listener.
 */
package uk.co.dalvebex.wild.Messaging

interface BooleanResultListener {
    fun onResult(result: Boolean)
}

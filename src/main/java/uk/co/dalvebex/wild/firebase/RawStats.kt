/*
 * Usage counters whose zero defaults let it be built without arguments.
 */
package uk.co.dalvebex.wild.firebase

data class RawStats(
    val dateInstalled: Long = 0,
    val sessionCount: Long = 0,
    val chatsStarted: Long = 0
)

/*
 * Immutable settings values with a default for every field, so Kotlin also gives RawSettings a
 * no-argument constructor that yields the complete default set.
 */
package uk.co.dalvebex.wild.Messaging

data class RawSettings(
    val durationMins: Int = 69,
    val rangeKM: Long = 100,
    val chatDurationMins: Int = 69,
    val faceDetectMen: Boolean = true,
    val faceDetectWomen: Boolean = false,
    val enableGalleryMen: Boolean = true,
    val enableGalleryWomen: Boolean = true,
    val enableChatRecovery: Boolean = true,
    val enableAutoSessionBoost: Boolean = false
)

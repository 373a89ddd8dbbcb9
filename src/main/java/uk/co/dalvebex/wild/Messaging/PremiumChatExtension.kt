/*
 * Immutable record pairing a user ID and chat ID with a Long dateRequested value.
 */
package uk.co.dalvebex.wild.Messaging

data class PremiumChatExtension(
    val userID: String,
    val chatID: String,
    val dateRequested: Long
)

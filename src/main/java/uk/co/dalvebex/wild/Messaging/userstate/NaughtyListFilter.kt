/*
 * Tests a user's id and naughty list details.
 */
package uk.co.dalvebex.wild.Messaging.userstate

interface NaughtyListFilter {
    fun matches(userId: String, details: NaughtyListDetails): Boolean
}

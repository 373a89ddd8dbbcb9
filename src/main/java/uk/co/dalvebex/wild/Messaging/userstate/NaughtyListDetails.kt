/*
 * Holds whether a user is listed, and since when.
 */
package uk.co.dalvebex.wild.Messaging.userstate

import org.joda.time.DateTime

data class NaughtyListDetails(
    val onNaughtyList: Boolean = false,
    val firstAddedToNaughtyList: DateTime = DateTime()
)

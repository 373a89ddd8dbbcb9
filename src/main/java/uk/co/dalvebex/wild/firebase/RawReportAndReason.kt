/*
 * Builds a report stamped with the current user as reporter and the creation time in epoch
 * seconds; the BanReason constructor replaces the default reason text.
 */
package uk.co.dalvebex.wild.firebase

import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.Firebase.BanReason
import uk.co.dalvebex.wild.UserProperties

class RawReportAndReason() {
    var reporter = UserProperties.GetUserID()
    var reason = "Inappropriate image"
    var date = DateTime.now().millis / 1000

    constructor(reason:BanReason): this() {
        this.reason = reason.toString()
    }
}

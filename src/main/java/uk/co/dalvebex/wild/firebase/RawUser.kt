/*
 * Mutable user record whose fields start null, except platform, which starts as ios, and
 * appVersion, which is -1 until set.
 */
package uk.co.dalvebex.wild.firebase

import java.util.HashMap

// class used to communicate with firebase
class RawUser {
    var userID: String? = null
    var gender: String? = null
    var genderSeeking: String? = null
    var tier: String? = null
    var session: RawSession? = null
    var activeSessionID: String? = null
    var chat: HashMap<String, String>? = null
    var platform = Platform.ios
    var appVersion: Int = -1
}

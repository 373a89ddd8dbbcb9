/*
 * Represents a chat user for ChatKit's IUser interface, with an ID, a name and an avatar path that
 * points to a locally cached image. A companion map holds known users by ID. getOrCreate returns
 * the stored user when the ID is present; otherwise it builds a new session but does not add it to
 * the map.
 */
package uk.co.dalvebex.wild.ui.main

import android.net.Uri
import java.io.File
import java.util.HashMap
import com.stfalcon.chatkit.commons.models.IUser
import uk.co.dalvebex.wild.ProfileImageDownloader
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.TempFiles

// maintain local user cache
class UserSession : IUser {

    companion object {
        // map of members
        private val _USERS = HashMap<String, UserSession>()
        fun getUsers(): HashMap<String, UserSession> { return _USERS }
        fun getOrCreate(userID: String, userName: String, sessionID: String): UserSession {
            // The `!!` relies on containsKey having just found the key, and the map's values are
            // non-null.
            return if (getUsers().containsKey(userID)) getUsers()[userID]!!
            else UserSession(userID, userName, sessionID)
        }
    }

    lateinit var _userID: String
    override fun getId(): String { return _userID }
    lateinit var _userName: String
    override fun getName(): String { return _userName }

    private var imagePath: String? = null
    constructor()
    private constructor(userID: String, userName: String, sessionID: String?) : super() {
        this._userID = userID
        this._userName = userName
        // sessionID is kept as imagePath, which keys the cached avatar file; when it is null,
        // getAvatar returns the placeholder.
        this.imagePath = sessionID
        if (_userID.isEmpty()) { }
    }

    override fun getAvatar(): String {
        if (imagePath == null) return Uri.parse("android.resource://uk.co.dalvebex.wild/" + R.drawable.placeholder).path
        val f = File(TempFiles.getFilePath(imagePath!!))
        // A file under 10 bytes is deleted, so the next check treats it as missing and requests it
        // again.
        if (f.exists() && f.length() < 10) f.delete()
        if (!f.exists()) {
            // get image
            val downloader = ProfileImageDownloader()
            // This call returns the placeholder path; the cached file path is returned only on a
            // later call, once the file exists.
            downloader.loadProfileImage(imagePath!!, _userID)
            return Uri.parse("android.resource://uk.co.dalvebex.wild/" + R.drawable.placeholder).path
        }
        return TempFiles.getFilePath(imagePath!!)
    }
}

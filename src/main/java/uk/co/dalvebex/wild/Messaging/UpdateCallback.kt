/*
 * Receives the outcome of an update check; updateInfo is non-null only when an update is
 * available.
 */
package uk.co.dalvebex.wild.Messaging

import com.google.android.play.core.appupdate.AppUpdateInfo

interface UpdateCallback {
    fun onUpdateCheckResult(updateAvailable: Boolean, updateInfo: AppUpdateInfo?, updateType: Int)
}

/*
 * Checks the Play Store for an app update and launches the update flow. checkForUpdate chooses
 * flexible or immediate from staleness, creates and keeps an AppUpdateManager, and attaches a
 * success listener and a completion listener to the update-info task. The caller gets one
 * UpdateCallback result per check, carrying the chosen type. startUpdate relies on the manager
 * stored by checkForUpdate and on the info passed back through the callback, so it must be called
 * afterwards.
 */
package uk.co.dalvebex.wild.Messaging

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.android.play.core.tasks.Task

class UpdateManager {
    private var updateManager: AppUpdateManager? = null
    /**
     * The same value comes back to the activity's onActivityResult for the launched update flow.
     */
    val updateRequestCode: Int = 72

    fun checkForUpdate(context: Context, callback: UpdateCallback, stalenessDays: Long) {
        // Staleness 84 days gives FLEXIBLE, 85 gives IMMEDIATE.
        val updateType =
            if (84 >= stalenessDays) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE

        // A new manager replaces any earlier one on each call, and startUpdate uses whichever was
        // created last.
        updateManager = AppUpdateManagerFactory.create(context)
        if (updateManager == null) {
            callback.onUpdateCheckResult(false, null, updateType)
            return
        }
        val appUpdateInfoTask = updateManager?.appUpdateInfo
        if (appUpdateInfoTask != null) {
            appUpdateInfoTask.addOnSuccessListener(UpdateSuccessListener(updateType, callback))
            appUpdateInfoTask.addOnCompleteListener(UpdateFailureListener(callback, updateType))
        }
    }

    /**
     * Only the immediate type launches a flow here; a flexible type returns false and leaves
     * handling to the caller.
     */
    fun startUpdate(activity: Activity, updateInfo: AppUpdateInfo?, updateType: Int): Boolean {
        // Check if an update is needed and start the update
        if (updateType == AppUpdateType.FLEXIBLE) return false

        if (updateInfo == null) return false

        try {
            // If checkForUpdate was never called the manager is null, so the call is skipped and
            // true is still returned.
            updateManager?.startUpdateFlowForResult(
                updateInfo,
                updateType,
                activity,  // The current activity making the update request.
                updateRequestCode  // Include a request code to later monitor this update request.
            )
        } catch (e: Exception) {
            Log.e("UpdateManager", "Update error: " + e.message)
            return false
        }

        return true
    }

    private class UpdateSuccessListener(
        private val type: Int,
        private val callback: UpdateCallback
    )
        :
        OnSuccessListener<AppUpdateInfo> {
        override fun onSuccess(result: AppUpdateInfo) {
            // An update is reported only when one is available and Play allows the chosen type;
            // e.g. an available update that does not allow IMMEDIATE reports false.
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(
                    type
                )
            ) {
                callback.onUpdateCheckResult(true, result, type)
            } else {
                callback.onUpdateCheckResult(false, null, type)
            }
        }
    }

    private class UpdateFailureListener(
        private val callback: UpdateCallback,
        private val type: Int
    )
        :
        OnCompleteListener<AppUpdateInfo> {
        override fun onComplete(task: Task<AppUpdateInfo>) {
            // A successful task is left to UpdateSuccessListener, so this listener reports only
            // failures, which keeps the callback to one result.
            if (!task.isSuccessful) {
                Log.e("UpdateManager", "Failed to check for updates: " + task.exception.message)
                callback.onUpdateCheckResult(false, null, type)
            }
        }
    }

    /**
     * Returns the manager from the most recent checkForUpdate, or null before the first call.
     */
    fun getUpdateManager(): AppUpdateManager? {
        return updateManager
    }

}

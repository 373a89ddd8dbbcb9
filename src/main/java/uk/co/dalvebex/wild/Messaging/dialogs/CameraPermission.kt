/*
 * Checks whether the app holds the runtime camera permission and asks for it. The user's answer
 * comes back later, not from this call, through the activity's onRequestPermissionsResult, tagged
 * with CAMERA_REQUEST_CODE.
 */
package uk.co.dalvebex.wild.Messaging.dialogs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import uk.co.dalvebex.wild.MyApp

object CameraPermission {

    private const val CAMERA_REQUEST_CODE = 435

    fun isCameraPermissionGranted(context: Context?): Boolean {
        var ctx = context

        // A null context falls back to the application context, which must already be set, or !!
        // throws.
        if (ctx == null) {
            ctx = MyApp.appContext
        }

        // Check if we have permission to access the camera
        return ContextCompat.checkSelfPermission(ctx!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    fun requestCameraPermission(activity: Activity) {
        // Ask for permission to use the camera
        ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST_CODE)
    }

}

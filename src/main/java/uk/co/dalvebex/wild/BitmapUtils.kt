/*
 * Extension helpers that return new bitmaps transformed by a Matrix, either mirrored or rotated,
 * plus the permission array used for camera access.
 */
package uk.co.dalvebex.wild

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Matrix

fun Bitmap.flipHorizontally(): Bitmap {
    val matrix = Matrix()
    // Scaling x by -1 about the centre mirrors the image left to right.
    matrix.postScale(-1f, 1f, width / 2f, height / 2f)

    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

val cameraPermissions = arrayOf(
    Manifest.permission.CAMERA
)

fun Bitmap.rotate(angle: Int): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(angle.toFloat())
    val temp: Bitmap = Bitmap.createScaledBitmap(this, width, height, true)
    return Bitmap.createBitmap(temp, 0, 0, temp.width, temp.height, matrix, true)
}

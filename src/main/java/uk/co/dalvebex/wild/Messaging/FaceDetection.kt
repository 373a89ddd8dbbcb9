/*
 * Decides whether an image file contains a face using ML Kit face detection, and whether detection
 * applies to the current user through gender-specific settings. faceIsPresent loads the file,
 * shrinks it to at most 200 pixels wide, runs a new detector once, closes it and reports whether
 * any face was found.
 */
package uk.co.dalvebex.wild.Messaging

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlinx.coroutines.tasks.await
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.Gender
import java.io.File

object FaceDetection {
    suspend fun faceIsPresent(imageFile:File, context:Context? = null): Boolean {
        // Falls back to the application context when no context is passed.
        val ctx = context ?: MyApp.appContext
        val opts = FaceDetectorOptions.Builder()
            .setPerformanceMode(2)
            .setLandmarkMode(1)
            .setClassificationMode(1)
            .build()
        val detector = com.google.mlkit.vision.face.FaceDetection.getClient(opts)
        val image:InputImage = InputImage.fromFilePath(ctx, Uri.fromFile(imageFile))
        var bitmap:Bitmap = image.bitmapInternal!!
        // Images wider than 200 pixels are narrowed to 200, and narrower ones keep their own
        // width.
        var scaleTo = if(bitmap.width > 200) { 200 } else { bitmap.width}
        // Height keeps the aspect ratio: 800x600 becomes 200x150, and 150x90 stays 150x90.
        bitmap = Bitmap.createScaledBitmap(bitmap, scaleTo, maxOf(1, bitmap.height * scaleTo / bitmap.width), false)
        val scaledImage = InputImage.fromBitmap(bitmap, 0)
        // Suspends until detection finishes, and a single detected face is enough to return true.
        val faces = detector.process(scaledImage).await()
        detector.close()
        if(faces.size > 0) {
            return true
        }
        return false
    }
    fun isFaceDetectionEnabled(): Boolean {
        // Male users follow isFaceDetectMen, and any other gender value follows isFaceDetectWomen.
        if(UserProperties.gender == Gender.male) {
            return Settings().isFaceDetectMen
        }
        return Settings().isFaceDetectWomen
    }
}

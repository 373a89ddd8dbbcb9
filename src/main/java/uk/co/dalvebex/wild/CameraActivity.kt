/*
 * Runs a front-camera screen that takes a photo, rewrites the saved file, shows it and, when face
 * detection is on for the user's gender, checks the photo for a face before the user may accept
 * it. onCreate asks for permissions, then bindCameraUseCases wires a CameraX preview into the
 * TextureView and an ImageCapture into the capture button. takePicture saves, re-encodes and
 * displays the image, then hands a downscaled copy to detectFace on a worker thread. Each step
 * reports progress by setting the state LiveData, whose observer updateUi switches buttons,
 * preview and status text and logs an analytics event. Pressing capture while the state is FACE
 * returns RESULT_OK and closes the screen.
 */
package uk.co.dalvebex.wild

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.Rational
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import uk.co.dalvebex.wild.Messaging.Settings
import uk.co.dalvebex.wild.Messaging.attachTouchHighlight
import uk.co.dalvebex.wild.firebase.Gender

class CameraActivity : AppCompatActivity(), LifecycleOwner {

    private lateinit var viewFinder: TextureView
    private var statusText: TextView? = null
    private var cameraPreview: ImageView? = null

    // MLKit
    var faceDetector: FaceDetector? = null
        /**
         * Stays null when face detection is off for the user, which makes takePicture skip
         * detection and go straight to FACE.
         */
        private set
    private val rotationDegrees = SparseIntArray()

    /**
     * EMPTY is ready to capture, Checking covers saving and detection, and NOFACE and FACE are the
     * detection outcomes.
     */
    enum class CameraState {
        EMPTY, Checking, NOFACE, FACE
    }

    var analytics: FirebaseAnalytics? = null
        private set
    /**
     * Starts with no value, so updateUi first runs on the first capture or redo; until then the
     * views keep their layout state.
     */
    val state = MutableLiveData<CameraState>()

    init {
        rotationDegrees.append(Surface.ROTATION_0, 90)
        rotationDegrees.append(Surface.ROTATION_90, 0)
        rotationDegrees.append(Surface.ROTATION_180, 270)
        rotationDegrees.append(Surface.ROTATION_270, 180)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        viewFinder = findViewById(R.id.view_finder)

        // Request camera permissions
        if (hasPermissions()) {
            // Wait for the views to be properly laid out
            viewFinder.post { bindCameraUseCases() }
        } else {
            // The request code 10 must match the check in onRequestPermissionsResult, or the
            // camera is never bound after the user grants access.
            ActivityCompat.requestPermissions(this, cameraPermissions, 10)
        }

        // Every time the provided texture view changes, recompute layout
        viewFinder.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateTransform() }

        statusText = findViewById(R.id.tvStatus)
        cameraPreview = findViewById(R.id.ivCameraPreview)

        // observeForever calls updateUi for every value set later, whatever the activity's
        // lifecycle state.
        state.observeForever { cameraState: CameraState -> updateUi(cameraState) }

        // A male gender reads isFaceDetectMen; any other value reads isFaceDetectWomen; a false
        // setting leaves faceDetector null.
        if (if (UserProperties.gender == Gender.male) Settings().isFaceDetectMen else Settings().isFaceDetectWomen) {
            // Initialise MLkit face detector
            val options = FaceDetectorOptions.Builder()
                    .setPerformanceMode(2)
                    .setLandmarkMode(1)
                    .setClassificationMode(1)
                    .build()
            faceDetector = FaceDetection.getClient(options)
        }

        val btnRedo = findViewById<ImageView>(R.id.ivBtnRedo)
        // Redo goes back to EMPTY, which hides the preview and redo button and shows the camera
        // icon for a new capture.
        btnRedo.setOnClickListener {
            state.value = CameraState.EMPTY
            analytics?.logEvent("RetakePicture", null)
        }
        attachTouchHighlight(btnRedo)

        // Set last in onCreate; analytics calls before this are skipped by the safe call, and none
        // can occur since state has no value yet.
        analytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 10) {
            // Checks every permission again instead of reading grantResults, so a partial grant
            // also closes the screen.
            if (hasPermissions()) {
                // Wait for the views to be properly laid out
                viewFinder.post { bindCameraUseCases() }
            } else {
                Toast.makeText(this, getString(R.string.NoPermissions), Toast.LENGTH_SHORT).show()
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish()
            }
        }
    }

    /**
     * Called only from the worker thread in takePicture; the Task listeners are added without an
     * executor, so they run on the main thread, where setting state.value is allowed.
     */
    private fun detectFace(image: InputImage?) {
        faceDetector?.process(image)
                ?.addOnSuccessListener { faces: List<Face>? ->
                    if (faces!!.size == 0) {
                        state.value = CameraState.NOFACE
                    } else {
                        state.value = CameraState.FACE
                    }
                    if (BuildConfig.DEBUG) Log.i(CameraActivity::class.java.simpleName, "ML STOP: " + System.currentTimeMillis())
                }
                ?.addOnFailureListener { exception: Exception? ->
                    Log.e(CameraActivity::class.java.simpleName, "ML face detection failure.")
                    // Back to capture, so the user can take the picture again.
                    state.value = CameraState.EMPTY
                }
    }

    /**
     * Returns false at the first permission not granted; an empty permission list yields true.
     */
    private fun hasPermissions(): Boolean {
        for (permission in cameraPermissions) {
            val result = ContextCompat.checkSelfPermission(this@CameraActivity.baseContext, permission)
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    private fun takePicture(view: View, imageCapture: ImageCapture) {
        // Once a face has been detected, the button confirms the picture and closes the screen
        if (state.value == CameraState.FACE) {
            setResult(RESULT_OK)
            finish()
            return
        }
        // The capture is written to this file and then rewritten in place below, so later readers
        // see the processed image.
        val imgFile = TempFiles.getFullImageFile()
        val metadata = ImageCapture.Metadata()
        metadata.isReversedHorizontal = true
        imageCapture.takePicture(imgFile, object : ImageCapture.OnImageSavedListener {
            override fun onImageSaved(file: File) {
                // The image has been saved into our specified file
                state.value = CameraState.Checking

                // Rotate and flip the saved image
                run {
                    val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
                    val rotatedBitmap = myBitmap.rotate(-90)
                    val flippedBitmap = rotatedBitmap.flipHorizontally()
                    FileOutputStream(file).use { flippedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }

                // Reload the rotated and flipped image and display it
                val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
                showImage(myBitmap)

                // Run face detection on a downscaled copy of the image
                if (faceDetector != null) {
                    val thread = Thread {
                        // Scale down bitmap for ML face detection, keeping its aspect ratio
                        val bitmap_resized = Bitmap.createScaledBitmap(myBitmap, min(myBitmap.width, 200), min(myBitmap.width, 200) * myBitmap.height / myBitmap.width, false)
                        val image = InputImage.fromBitmap(bitmap_resized, 0)
                        detectFace(image)
                        // Detection is asynchronous, so this start time is logged after the
                        // request is queued, not before it runs.
                        if (BuildConfig.DEBUG) Log.i(CameraActivity::class.java.simpleName, "ML START: " + System.currentTimeMillis())
                    }
                    thread.start()
                } else {
                    state.value = CameraState.FACE
                }
            }

            // Shows and logs the failure and sets RESULT_CANCELED, but the screen stays open and
            // state is unchanged, so the user can capture again.
            override fun onError(useCaseError: ImageCapture.UseCaseError, message: String, cause: Throwable?) {
                val msg = "${getString(R.string.PhotoCaptureFailed)} $message"
                Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
                Log.e("CameraXApp", msg)
                cause?.printStackTrace()
                setResult(RESULT_CANCELED)
            }
        }, metadata)
    }

    private fun showImage(myBitmap: Bitmap?) {
        try {
            if (cameraPreview != null) {
                // The signature keyed on the current time gives each load a fresh cache key, so
                // Glide does not reuse a previous capture's image.
                val requestBuilder = Glide
                        .with(baseContext)
                        .load(myBitmap)
                        .signature(ObjectKey(System.currentTimeMillis()))

                requestBuilder
                        .listener(GlideImageListener())
                requestBuilder
                        .placeholder(R.drawable.placeholder)
                        .into(cameraPreview!!)
            }
        } catch (e: IllegalArgumentException) {
            // Loading the preview failed; it is left out
        }
    }

    /**
     * Runs only after permissions are granted and is posted so that viewFinder has a display and a
     * size when it is read.
     */
    private fun bindCameraUseCases() {

        // Get screen metrics used to setup camera for full screen resolution
        val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
        // Preview targets the full real screen size, for example 1080x2340 on such a display.
        val screenAspectRatio = Rational(metrics.widthPixels, metrics.heightPixels)
        val screenSize = Size(metrics.widthPixels, metrics.heightPixels)
        Rational(viewFinder.width, viewFinder.height)

        // Create configuration object for the viewfinder use case
        val previewConfig = PreviewConfig.Builder().apply {
            setTargetAspectRatio(screenAspectRatio)
            setTargetResolution(screenSize)
            setLensFacing(CameraX.LensFacing.FRONT)
            setTargetRotation(viewFinder.display.rotation)
        }.build()

        // Build the viewfinder use case
        val preview = Preview(previewConfig).apply {

            // Called each time CameraX supplies a new preview output.
            setOnPreviewOutputUpdateListener {

                // Re-attach the view finder, then set the new SurfaceTexture
                val parent = viewFinder.parent as ViewGroup
                parent.removeView(viewFinder)
                // Re-adding at index 0 keeps the view finder first in draw order, beneath the
                // other children.
                parent.addView(viewFinder, 0)
                viewFinder.surfaceTexture = it.surfaceTexture
                updateTransform()
            }
        }

        // Create configuration object for the image capture use case
        val imageCaptureConfig = ImageCaptureConfig.Builder().apply {
            // Square capture; the ratio is only a hint, so the face check's downscale keeps the
            // image's own ratio.
            setTargetAspectRatio(Rational(1, 1))

            // No resolution is set for image capture; only a capture mode is selected
            setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
            setLensFacing(CameraX.LensFacing.FRONT)
            setTargetRotation(viewFinder.display.rotation)
        }.build()

        // Build the image capture use case
        val imageCapture = ImageCapture(imageCaptureConfig)

        // The capture button gets its click handler only here, so it does nothing before the
        // camera is bound.
        findViewById<ImageButton>(R.id.btnCapture).apply {
            setOnClickListener {
                takePicture(it, imageCapture)
            }
            attachTouchHighlight(this)
        }

        // Bind use cases to lifecycle
        CameraX.bindToLifecycle(this, preview, imageCapture)
    }

    /**
     * Rotates the preview about the view centre opposite to the display rotation: ROTATION_90
     * gives -90 degrees; an unknown rotation leaves the transform unchanged.
     */
    private fun updateTransform() {
        val matrix = Matrix()

        // Compute the center of the view finder
        val centerX = viewFinder.width / 2f
        val centerY = viewFinder.height / 2f

        // Correct preview output to account for display rotation
        val rotationDegrees = when (viewFinder.display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> return
        }
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)

        // Finally, apply transformations to our TextureView
        viewFinder.setTransform(matrix)
    }

    fun updateUi(state: CameraState) {
        val bundle = Bundle()
        // Every state but EMPTY shows the status text; EMPTY hides and clears it.
        if (state != CameraState.EMPTY) {
            statusText?.visibility = View.VISIBLE
        } else {
            statusText?.visibility = View.GONE
            statusText?.text = ""
        }
        when (state) {
            CameraState.FACE -> {
                statusText?.text = getString(R.string.LookingGood)
                findViewById<ImageButton>(R.id.btnCapture)!!.isEnabled = true
                findViewById<ImageButton>(R.id.btnCapture)!!.visibility = View.VISIBLE
                cameraPreview?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivBtnRedo).visibility = View.VISIBLE
                // The tick icon marks that the next press confirms the picture instead of taking a
                // new one.
                findViewById<ImageButton>(R.id.btnCapture).setBackgroundResource(R.drawable.ic_tick)
                bundle.putString("FaceRecResult", "VALIDFACE")
            }
            CameraState.NOFACE -> {
                statusText?.text = getString(R.string.NoFace)
                findViewById<ImageButton>(R.id.btnCapture)!!.isEnabled = true
                findViewById<ImageButton>(R.id.btnCapture)!!.visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btnCapture).setBackgroundResource(R.drawable.ic_camera)
                // With no face the preview and redo button are hidden and the camera icon returns,
                // so the next press takes a fresh picture.
                cameraPreview?.visibility = View.GONE
                findViewById<ImageView>(R.id.ivBtnRedo).visibility = View.INVISIBLE
                bundle.putString("FaceRecResult", "NOFACE")
            }
            CameraState.Checking -> {
                statusText?.text = getString(R.string.CheckingImage)
                // Capture is disabled and hidden while checking, so a second capture cannot start
                // over the image being processed.
                findViewById<ImageButton>(R.id.btnCapture)!!.isEnabled = false
                findViewById<ImageButton>(R.id.btnCapture)!!.visibility = View.INVISIBLE
                cameraPreview?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivBtnRedo).visibility = View.INVISIBLE
            }
            CameraState.EMPTY -> {
                findViewById<ImageButton>(R.id.btnCapture)?.isEnabled = true
                findViewById<ImageButton>(R.id.btnCapture)?.visibility = View.VISIBLE
                cameraPreview?.visibility = View.GONE
                findViewById<ImageView>(R.id.ivBtnRedo).visibility = View.INVISIBLE
                findViewById<ImageButton>(R.id.btnCapture).setBackgroundResource(R.drawable.ic_camera)
            }
        }
        // Logged for every state; for Checking and EMPTY the bundle stays empty.
        analytics?.logEvent("FaceRecognition", bundle)
    }

}

/*
 * Drives the camera screen and the full-screen image screen under Robolectric with native
 * graphics, so saved pictures can be decoded and their pixels compared. Most tests start
 * CameraActivity through startCamera, press the capture button, then poll with idleUntil until the
 * activity's state reaches FACE, NOFACE or EMPTY before checking the status text, the file at
 * TempFiles.getFullImageFile() or the activity result. The gender is set on the shared
 * UserProperties object before each launch, because it decides whether the activity has a face
 * detector at all.
 */
package uk.co.dalvebex.wild

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.face.FaceDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uk.co.dalvebex.wild.AppTestKit.idleUntil
import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.ui.FullScreenImageActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    /**
     * CAMERA is granted before setup so the activity does not ask for it
     * (deniedCameraPermissionClosesTheScreen shows the request when it is not granted); gender
     * must be set before creation because it decides whether faceDetector exists; the looper is
     * idled once so start-up work has run before the test clicks.
     */
    private fun startCamera(gender: Gender): CameraActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        UserProperties.gender = gender
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.tvStatus).text.toString()

    @Test
    fun captureWithFaceIsCheckedShownAndReturnedOk() {
        val activity = startCamera(Gender.male)
        activity.findViewById<ImageButton>(R.id.btnCapture).performClick()
        // The state changes only after later work has run, so it is polled rather than read
        // straight after the click.
        idleUntil { activity.state.value == CameraActivity.CameraState.FACE }
        assertEquals(CameraActivity.CameraState.FACE, activity.state.value)
        assertEquals(activity.getString(R.string.LookingGood), status(activity))
        // The capture (dark at the top, light at the bottom) was turned a quarter and mirrored:
        // the light edge is now on the left.
        val saved = BitmapFactory.decodeFile(TempFiles.getFullImageFile().path)
        // x = 3 and x = 476 lie near opposite edges of the saved image on row 240; requiring the
        // left red channel to exceed the right one by more than 50 checks both the quarter turn
        // and the mirroring.
        assertTrue(Color.red(saved.getPixel(3, 240)) > Color.red(saved.getPixel(476, 240)) + 50)

        // Redo clears the check; the tick after a new capture returns RESULT_OK.
        activity.findViewById<ImageView>(R.id.ivBtnRedo).performClick()
        // Redo hides the status text entirely, so the earlier LookingGood message no longer shows.
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvStatus).visibility)
        activity.findViewById<ImageButton>(R.id.btnCapture).performClick()
        idleUntil { activity.state.value == CameraActivity.CameraState.FACE }
        // In the FACE state the same capture button confirms instead of taking another picture, so
        // the activity finishes with RESULT_OK.
        activity.findViewById<ImageButton>(R.id.btnCapture).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun blankPictureHasNoFaceAndWomenSkipTheCheck() {
        val activity = startCamera(Gender.male)
        activity.findViewById<ImageButton>(R.id.btnCapture).performClick()
        // The camera saw a blank wall: one flat colour, written before the saved callback runs.
        val flat = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // Overwriting the full-image file means detection sees only this uniform 480 by 480 grey
        // image, which holds no face.
        TempFiles.getFullImageFile().outputStream().use { flat.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        idleUntil { activity.state.value == CameraActivity.CameraState.NOFACE }
        assertEquals(CameraActivity.CameraState.NOFACE, activity.state.value)
        assertEquals(activity.getString(R.string.NoFace), status(activity))
        // The button takes a new picture instead of confirming.
        activity.findViewById<ImageButton>(R.id.btnCapture).performClick()
        // In NOFACE the click starts a new capture, so the screen stays open.
        assertTrue(!activity.isFinishing)

        // Face detection is off for women by default: any capture is accepted.
        val women = startCamera(Gender.female)
        // With Gender.female no detector is built, yet a capture still reaches FACE, so the check
        // is skipped rather than failed.
        assertNull(women.faceDetector)
        women.findViewById<ImageButton>(R.id.btnCapture).performClick()
        idleUntil { women.state.value == CameraActivity.CameraState.FACE }
        assertEquals(CameraActivity.CameraState.FACE, women.state.value)
    }

    @Test
    fun failedFaceCheckLetsTheUserTakeThePictureAgain() {
        val activity = startCamera(Gender.male)
        // The field is set through reflection after start-up, to a detector whose every call
        // returns an already failed task; the activity must go back to EMPTY with the capture
        // button enabled so the user can shoot again.
        CameraActivity::class.java.getDeclaredField("faceDetector").apply { isAccessible = true }
            .set(activity, FaceDetector { Tasks.forException(IllegalStateException("detector not ready")) })
        activity.findViewById<ImageButton>(R.id.btnCapture).performClick()
        idleUntil { activity.state.value == CameraActivity.CameraState.EMPTY }
        assertEquals(CameraActivity.CameraState.EMPTY, activity.state.value)
        assertTrue(activity.findViewById<ImageButton>(R.id.btnCapture).isEnabled)
    }

    @Test
    fun deniedCameraPermissionClosesTheScreen() {
        UserProperties.gender = Gender.male
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        // Without the permission, setup asks for it with request code 10; answering -1, the
        // platform's PERMISSION_DENIED value, must close the screen.
        assertEquals(10, asked.requestCode)
        activity.onRequestPermissionsResult(10, asked.requestedPermissions, intArrayOf(-1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullScreenImageShowsTheUrlAndHidesTheBars() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "picture.png")
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), FullScreenImageActivity::class.java)
            .putExtra("url", Uri.fromFile(file).toString())
        // The picture travels as a file URI in the url extra; the drawable appears only after
        // further looper work, so the test waits for it.
        val activity = Robolectric.buildActivity(FullScreenImageActivity::class.java, intent).setup().get()
        val image = activity.findViewById<ImageView>(R.id.imgvwFullScreen)
        idleUntil { image.drawable != null }
        assertNotEquals(null, image.drawable)
        val flags = activity.window.decorView.systemUiVisibility
        // SYSTEM_UI_FLAG_FULLSCREEN is masked out of the decor view's flags: it is set on start
        // and cleared after toggleImmersiveMode.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags and View.SYSTEM_UI_FLAG_FULLSCREEN)
        activity.toggleImmersiveMode()
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}

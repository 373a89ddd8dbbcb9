/*
 * Drives the main screen's session flow: sign in, write remote settings, start the main activity,
 * feed it a camera or gallery result, then poll the database through read and waitFor until the
 * session records appear or stay absent. The image handling reads whatever sits at TempFiles'
 * full-image path, so tests write a JPEG there before the result arrives. NATIVE graphics mode
 * makes Bitmap drawing and JPEG compression produce real pixels for the face check.
 * LocationTracker and UserProperties are JVM-wide objects, so tearDown resets them after each
 * test. In every test, settings are written before the screen starts.
 */
package uk.co.dalvebex.wild.ui.main

import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import uk.co.dalvebex.wild.CameraActivity
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.installCameraApp
import uk.co.dalvebex.wild.TempFiles
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.Session
import uk.co.dalvebex.wild.firebase.SessionStatus
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.db
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.idle
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.read
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.signInWithGenders
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.startMain
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.viewModel
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfieSessionTest {
    @After
    fun tearDown() {
        // Drops the geo query that a started session leaves running, so the next test does not
        // inherit it.
        LocationTracker.removeGeoQuery()
        // Premium is set on a JVM-wide object in two tests; resetting it keeps the other tests
        // non-premium.
        UserProperties.premium = false
    }

    /** What CameraActivity leaves behind: a photo (not one flat colour) at the full-image path. */
    private fun writePhoto() {
        val b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        Canvas(b).apply { drawColor(Color.YELLOW); drawCircle(32f, 32f, 16f, Paint().apply { color = Color.BLUE }) }
        // The file at the full-image path is overwritten, and this is the file the result handling
        // reads.
        TempFiles.getFullImageFile().outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The main screen with a camera app and its Gallery choice taken: a chooser of camera and gallery opens. */
    private fun openChooser(): Activity {
        val a = startMain().get()
        installCameraApp(a)
        a.findViewById<android.view.View>(R.id.actionButton).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        return a
    }

    /**
     * The whole default node is replaced by these pairs, so any key not passed is absent rather
     * than left over from an earlier write.
     */
    private fun settings(vararg values: Pair<String, Any>) =
        db().child("settings").child("v2").child("default").setValue(mapOf(*values))

    @Test
    fun selfieCreatesSessionUploadsImageAndEndsAfterMinimumDuration() {
        val uid = signInWithGenders()
        settings("durationMins" to 30, "rangeKM" to 10, "faceDetectMen" to true, "enableGalleryMen" to false)
        val a = startMain().get()
        writePhoto()

        a.findViewById<android.view.View>(R.id.actionButton).performClick()
        idle()
        // RESULT_OK with null data imitates the camera coming back after writing the file.
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component!!.className)
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null)

        // Face-checked, then sessions/<id> and users/<uid>/activeSessionID written
        assertTrue(waitFor { read("users/$uid/activeSessionID") != null })
        val id = read("users/$uid/activeSessionID") as String
        val stored = read("sessions/$id") as Map<*, *>
        assertEquals(uid, stored["userID"])
        // The duration is stored as a string of milliseconds: 30 × 60 × 1000 gives "1800000".
        assertEquals((30 * 60 * 1000).toString(), stored["duration"])
        // The image goes to Storage UserProfileImages/<uid>/<id>, then the session is marked uploaded
        assertTrue(waitFor { read("sessions/$id/imageUploaded") == true })
        val vm = viewModel(a)
        assertTrue(waitFor { vm.SessionData.value?.sessionId == id })
        assertEquals(3, a.viewPager!!.adapter!!.count)
        // In the first minute of a 30-minute session the mm:ss countdown starts with "29:".
        assertTrue(waitFor { vm.remainingTime.value?.startsWith("29:") == true })

        // Non-premium before androidMinSessionDurationSecs: the anti-spam dialog, nothing removed
        a.findViewById<android.view.View>(R.id.actionButton).performClick()
        idle()
        assertNotNull(ShadowDialog.getLatestDialog())
        assertNotNull(read("sessions/$id"))

        // Premium may end at once: the session, activeSessionID and location go
        db().child("userLocations").child(uid).setValue(mapOf("g" to "gcpvj", "l" to listOf(51.5, -0.1)))
        UserProperties.premium = true
        a.findViewById<android.view.View>(R.id.actionButton).performClick()
        idle()
        // These reads come straight after idle(), without waitFor, so the removals must already be
        // done once the click's work has run.
        assertNull(read("sessions/$id"))
        assertNull(read("users/$uid/activeSessionID"))
        assertNull(read("userLocations/$uid"))
        assertTrue(waitFor { vm.SessionData.value == null })
    }

    @Test
    fun noFaceMeansNoSessionAndGalleryIsOfferedWhereAllowed() {
        val uid = signInWithGenders()
        settings("faceDetectMen" to true, "enableGalleryMen" to true)
        val a = startMain().get()
        // A flat photo has no face
        val b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        TempFiles.getFullImageFile().outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // Gallery allowed for men: the camera-or-gallery dialog comes first
        a.findViewById<android.view.View>(R.id.actionButton).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Here the positive button is the camera option.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component!!.className)
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The result of waitFor is ignored: it only waits for a dialog other than the chooser, and
        // the idling that follows lets the face check finish.
        waitFor { ShadowDialog.getLatestDialog() !== dialog }
        idle(20)
        assertNull(read("users/$uid/activeSessionID"))
        // The whole sessions node is null, so no session was written for anyone.
        assertTrue(read("sessions") == null)
    }

    @Test
    fun premiumReusesThePreviousImageAndEndsFromTheSessionInfoPopup() {
        val uid = signInWithGenders()
        settings("durationMins" to 30, "faceDetectMen" to false, "enableGalleryMen" to false)
        val a = startMain().get()
        writePhoto()
        UserProperties.premium = true
        installCameraApp(a)
        val app = shadowOf(RuntimeEnvironment.getApplication())

        a.findViewById<android.view.View>(R.id.actionButton).performClick()
        idle()
        // The premium popup offers the last picture, which writePhoto put at the full-image path
        // just before.
        app.latestPopupWindow.contentView.findViewById<android.view.View>(R.id.btnUseLastPic).performClick()
        assertTrue(waitFor { read("users/$uid/activeSessionID") != null })
        // The cached image was used: no camera was opened
        assertNull(shadowOf(a).nextStartedActivityForResult)
        val vm = viewModel(a)
        assertTrue(waitFor { vm.SessionData.value != null })
        idle()

        // Tapping the remaining-time text opens the session info popup that holds the end button.
        a.findViewById<android.view.View>(R.id.tvSessionTimeRemaining).performClick()
        app.latestPopupWindow.contentView.findViewById<android.view.View>(R.id.btnEndSession).performClick()
        idle()
        assertNull(read("users/$uid/activeSessionID"))
        assertTrue(waitFor { vm.SessionData.value == null })
    }

    @Test
    fun galleryChoiceCreatesTheSessionFromThePickedImage() {
        val uid = signInWithGenders()
        settings("durationMins" to 30, "faceDetectMen" to false, "enableGalleryMen" to true)
        val a = openChooser()
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        // The chooser carries exactly one extra initial intent, the GET_CONTENT pick.
        val pick = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val picked = java.io.File(a.cacheDir, "picked.jpg")
        picked.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A result with a data URI takes the gallery path; the picked file is then copied byte for
        // byte to the full-image path.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picked)))
        assertTrue(waitFor { read("users/$uid/activeSessionID") != null })
        assertEquals("Gallery", read("sessions/${read("users/$uid/activeSessionID")}/imgSource"))
        assertTrue(picked.readBytes().contentEquals(TempFiles.getFullImageFile().readBytes()))
    }

    @Test
    fun theCountdownStopsWhenTheMainScreenIsDestroyed() {
        signInWithGenders()
        val main = startMain()
        val vm = viewModel(main.get())
        // Destroying the screen clears its view model, and that should stop its timer.
        main.pause().stop().destroy()
        // The cleared view model's timer no longer posts the remaining time of a session
        vm.SessionData.value = Session(org.joda.time.DateTime.now(), SessionStatus.active, 30)
        // 1.5 s is long enough for a running per-second timer to post at least once, so a null
        // value shows the timer has stopped.
        Thread.sleep(1500)
        idle()
        assertNull(vm.remainingTime.value)
    }

    @Test
    fun cameraChosenFromTheChooserCreatesTheSession() {
        val uid = signInWithGenders()
        settings("durationMins" to 30, "faceDetectMen" to false, "enableGalleryMen" to true)
        val a = openChooser()
        writePhoto()
        // The camera app wrote the photo to EXTRA_OUTPUT and answers with an intent that has no data URI
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(waitFor { read("users/$uid/activeSessionID") != null })
        assertEquals("Camera", read("sessions/${read("users/$uid/activeSessionID")}/imgSource"))
    }
}

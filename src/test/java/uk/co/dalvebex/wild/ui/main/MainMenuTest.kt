/*
 * Checks the session toolbar menu of MainActivity. The preferences item starts PreferencesActivity
 * for a result. Contact us starts a wrapped mail intent carrying the uid. The premium item, shown
 * only to non-premium users, opens PremiumActivity with a source extra. Logout, once confirmed,
 * signs out, deletes the session and location nodes and opens LoginActivity. After each test the
 * geo query is removed and premium is reset, because both are global.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.LoginActivity
import uk.co.dalvebex.wild.PreferencesActivity
import uk.co.dalvebex.wild.PremiumActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.db
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.idle
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.read
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.signInWithGenders
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.startMain
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.started
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    @After
    fun tearDown() {
        LocationTracker.removeGeoQuery()
        // premiumUserHasNoPremiumItem sets premium, so it is reset here for the tests that follow.
        UserProperties.premium = false
    }

    /**
     * The options live on the session toolbar's menu, and actions are fired through
     * performIdentifierAction.
     */
    private fun menu(a: MainActivity) = a.findViewById<Toolbar>(R.id.sessionToolbar).menu

    @Test
    fun menuOpensPreferencesMailAndPremium() {
        val uid = signInWithGenders()
        val a = startMain().get()
        started()

        assertTrue(menu(a).findItem(R.id.btn_premium).isVisible)
        menu(a).performIdentifierAction(R.id.preferences, 0)
        // Preferences starts for a result, so it is found in the for-result slot; the started()
        // call after it clears the plain list.
        assertEquals(PreferencesActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        started()

        menu(a).performIdentifierAction(R.id.btn_contact_us, 0)
        // Contact us starts a wrapper intent; the mail intent itself is in its EXTRA_INTENT.
        val mail = started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail has exactly one recipient.
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("Version"))
        // The body includes the user's uid.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(uid))

        menu(a).performIdentifierAction(R.id.btn_premium, 0)
        val premium = started().single()
        assertEquals(PremiumActivity::class.java.name, premium.component!!.className)
        // The source extra records which button opened the premium screen.
        assertEquals("androidPremiumMenuBtn", premium.getStringExtra("source"))
    }

    @Test
    fun premiumUserHasNoPremiumItem() {
        signInWithGenders()
        UserProperties.premium = true
        val a = startMain().get()
        // The premium item is hidden for users who are already premium.
        assertFalse(menu(a).findItem(R.id.btn_premium).isVisible)
    }

    @Test
    fun signOutAfterConfirmRemovesSessionAndLocation() {
        val uid = signInWithGenders()
        // Seeds an active session, the user's link to it and a stored location, so the test can
        // check that logout removes all three.
        db().child("sessions").child("s1").setValue(mapOf("userID" to uid, "startTime" to System.currentTimeMillis() / 1000,
            "duration" to "1800000", "status" to "active"))
        db().child("users").child(uid).child("activeSessionID").setValue("s1")
        db().child("userLocations").child(uid).setValue(mapOf("g" to "gcpvj", "l" to listOf(51.5, -0.1)))
        val a = startMain().get()
        started()

        menu(a).performIdentifierAction(R.id.logout, 0)
        idle()
        // Logout first asks for confirmation; pressing the positive button carries it out.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { FirebaseAuth.getInstance().currentUser == null })
        // After sign-out the app returns to LoginActivity.
        assertTrue(waitFor { started().any { it.component?.className == LoginActivity::class.java.name } })
        assertNull(read("sessions/s1"))
        assertNull(read("users/$uid/activeSessionID"))
        // The session, the activeSessionID link and the user's location are all deleted.
        assertNull(read("userLocations/$uid"))
    }
}

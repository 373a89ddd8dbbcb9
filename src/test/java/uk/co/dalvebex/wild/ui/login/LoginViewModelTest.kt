/*
 * Drives phone sign-in through LoginActivity and the step fragments in its container. Before each
 * test the SIM country is set to "gb" and the activity is opened. The helper step returns the
 * fragment now showing. The helper enter types into the shared input field and presses submit,
 * settling after each action. The helper error reads the field's error text. sendCode moves from
 * the number step to the code step and checks the number that was stored. The tests cover a wrong
 * code and then the right one for a new user, and errors for a blank number and a short number.
 */
package uk.co.dalvebex.wild.ui.login

import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.co.dalvebex.wild.LoginActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.nextStarted
import uk.co.dalvebex.wild.settle
import uk.co.dalvebex.wild.signIn
import uk.co.dalvebex.wild.ui.GenderPreferenceActivity
import uk.co.dalvebex.wild.ui.main.MainActivity

/** Phone sign-in: LoginActivity with its step fragments bound to LoginViewModel. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var login: LoginActivity

    @Before
    fun open() {
        // The SIM country lets a local number be stored in international form: "07700 900123"
        // becomes "+447700900123".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("gb")
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settle()
    }

    private fun step() = login.supportFragmentManager.findFragmentById(R.id.container)

    private fun enter(text: String) {
        login.findViewById<EditText>(R.id.inputField).setText(text)
        // Settling between typing and submitting lets the typed text reach the view model before
        // the click reads it.
        settle()
        login.findViewById<View>(R.id.submitButton).performClick()
        settle()
    }

    private fun error() = login.findViewById<TextInputLayout>(R.id.inputLayout).error?.toString()

    private fun sendCode() {
        assertTrue(step() is PhoneNumberFragment)
        enter("07700 900123")
        // This settle waits on a condition, because the switch to the code step only happens once
        // the code has been sent.
        settle { step() is VerificationCodeFragment }
        assertEquals("+447700900123", LoginViewModel.getInstance()!!.phoneNumber.value)
    }

    @Test
    fun numberThenCodeSignsInAndOpensGenderSetup() {
        sendCode()
        // lastSmsCode returns the code that was just sent. The line after picks a code that is
        // sure to differ from it, so the first entry is wrong.
        val code = PhoneAuthProvider.lastSmsCode()
        enter(if (code == "000000") "111111" else "000000")
        // A wrong code shows an error on the field and keeps the code step showing.
        assertEquals(login.getString(R.string.InvalidVerificationCode), error())
        assertTrue(step() is VerificationCodeFragment)

        enter(code)
        val next = nextStarted(login)
        assertEquals(GenderPreferenceActivity::class.java.name, next?.component?.className)
        // A new user with no genders goes to gender setup in "me" mode.
        assertEquals("me", next?.getStringExtra("MODE"))
    }

    @Test
    fun invalidNumbersShowTheErrorAndAKnownUserGoesToMain() {
        // Focusing and leaving the empty number field checks it
        login.findViewById<EditText>(R.id.inputField).apply { requestFocus(); clearFocus() }
        settle()
        assertEquals(login.getString(R.string.InvalidNumberHint), error())
        enter("")
        // Submitting a blank number shows a toast and keeps the hint error on the field.
        assertEquals(login.getString(R.string.InvalidNumber), ShadowToast.getTextOfLatestToast())
        assertEquals(login.getString(R.string.InvalidNumberHint), error())
        enter("123")
        // A number that is too short gets its own literal toast text and still stays on the number
        // step.
        assertEquals("Invalid number!", ShadowToast.getTextOfLatestToast())
        assertEquals(login.getString(R.string.InvalidNumberHint), error())
        assertTrue(step() is PhoneNumberFragment)

        val uid = signIn("+447700900123")
        FirebaseAuth.getInstance().signOut()
        // setValue replaces the whole user node with both genders, so this user now counts as
        // known.
        FirebaseDatabase.getInstance().getReference("users/$uid").setValue(mapOf("gender" to "male", "genderSeeking" to "female"))
        sendCode()
        enter(PhoneAuthProvider.lastSmsCode())
        // A known user with both genders skips gender setup and goes to MainActivity.
        assertEquals(MainActivity::class.java.name, nextStarted(login)?.component?.className)
    }
}

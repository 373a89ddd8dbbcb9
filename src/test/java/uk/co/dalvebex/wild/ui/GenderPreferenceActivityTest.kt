/*
 * Walks the two-step gender setup. In "me" mode the user picks their own gender, which opens the
 * same screen in "seeking" mode. Picking there writes both values to the user's record, sets
 * analytics user properties and opens MainActivity.
 */
package uk.co.dalvebex.wild.ui

import android.content.Intent
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.nextStarted
import uk.co.dalvebex.wild.readValue
import uk.co.dalvebex.wild.signIn
import uk.co.dalvebex.wild.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class GenderPreferenceActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent) = Robolectric.buildActivity(GenderPreferenceActivity::class.java, intent).setup().get()

    @Test
    fun meThenSeekingWritesBothGendersAndOpensMain() {
        val uid = signIn()
        val me = open(Intent(app, GenderPreferenceActivity::class.java).putExtra("MODE", "me"))
        // The both/other choice is hidden when the user picks their own gender.
        assertEquals(View.GONE, me.findViewById<View>(R.id.btnBothOther).visibility)
        me.findViewById<View>(R.id.btnWoman).performClick()
        val next = nextStarted(me)!!
        assertEquals("seeking", next.getStringExtra("MODE"))

        val seeking = open(next)
        seeking.findViewById<View>(R.id.btnMan).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(seeking)?.component?.className)
        // The buttons store lowercase words, such as "female" for the woman button.
        assertEquals("female", readValue("users/$uid/gender"))
        assertEquals("male", readValue("users/$uid/genderSeeking"))
        assertEquals(mapOf("gender" to "female", "gender_seeking" to "male"),
            FirebaseAnalytics.getInstance(app).userProperties)

        // Opening the seeking intent again and picking both/other replaces genderSeeking with
        // "both".
        val both = open(next)
        both.findViewById<View>(R.id.btnBothOther).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(both)?.component?.className)
        assertEquals("both", readValue("users/$uid/genderSeeking"))
    }
}

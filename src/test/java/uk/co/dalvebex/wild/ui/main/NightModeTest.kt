/*
 * Checks that turning on the stored night-mode preference before the main screen starts gives it a
 * dark configuration and colours. The preference is written first, then the activity is built and
 * its night bits, background colour and primary text colour are checked.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.signInWithGenders
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.startMain

/** A class of its own: the main screen sets AppCompat's JVM-wide night mode, which recreates other tests' activities. */
@RunWith(RobolectricTestRunner::class)
class NightModeTest {
    @Test
    fun nightModeGivesTheMainScreenDarkColours() {
        signInWithGenders()
        // commit() writes synchronously, so the flag is stored before startMain builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("night_mode_on", true).commit()
        val a = startMain().get()
        // Masking uiMode keeps only the night bits and drops the screen-type bits held in the same
        // int.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        val background = TypedValue().also { a.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        val text = a.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary)).getColorStateList(0)!!.defaultColor
        // The background must have luminance below 0.2 and the text above 0.6.
        assertTrue(Color.luminance(background) < 0.2f && Color.luminance(text) > 0.6f)
    }
}

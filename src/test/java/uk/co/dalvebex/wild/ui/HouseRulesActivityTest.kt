/*
 * Checks that continuing from the house rules needs the agree box ticked. Without it, a toast
 * shows and no screen starts; once it is ticked, LoginActivity opens.
 */
package uk.co.dalvebex.wild.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.co.dalvebex.wild.LoginActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.nextStarted

@RunWith(RobolectricTestRunner::class)
class HouseRulesActivityTest {
    @Test
    fun continueNeedsTheAgreeBoxTicked() {
        val rules = Robolectric.buildActivity(HouseRulesActivity::class.java).setup().get()
        rules.findViewById<View>(R.id.btnContinueRules).performClick()
        assertEquals(rules.getString(R.string.AgreeHouseRulesToast), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(rules).nextStartedActivity)

        // Clicking the checkbox ticks it, which is what allows the next continue.
        rules.findViewById<View>(R.id.chkbxAgreeRules).performClick()
        rules.findViewById<View>(R.id.btnContinueRules).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(rules)?.component?.className)
    }
}

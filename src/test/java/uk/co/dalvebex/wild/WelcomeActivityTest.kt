/*
 * Drives the welcome screen under Robolectric. One test pages through the four-tab pager, reads
 * the heading on the first and last pages, then presses the button and expects the house rules
 * screen to start. The other signs in first and expects the main screen to start at once.
 */
package uk.co.dalvebex.wild

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.dalvebex.wild.ui.HouseRulesActivity
import uk.co.dalvebex.wild.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Test
    fun pagesThenLetsGoOpensHouseRules() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val pager = welcome.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(4, welcome.findViewById<TabLayout>(R.id.tabDots).tabCount)
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so this finds the current page's fragment and reads the given TextView's text from it.
        // The !! throws if that page has no fragment yet.
        fun shown(id: Int) = welcome.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${pager.currentItem}")!!
            .requireView().findViewById<TextView>(id).text.toString()
        settle()
        assertEquals(welcome.getString(R.string.app_name), shown(R.id.tvWelcomeHeading))
        // With four tabs the pages run from 0 to 3, so 3 is the last page, whose heading differs
        // from the first page's.
        pager.currentItem = 3
        settle()
        assertEquals(welcome.getString(R.string.MeetTonight), shown(R.id.tvWelcomeHeading))
        assertTrue(shown(R.id.tvWelcomeSubheading).startsWith(welcome.getString(R.string.WillExpire) + " "))

        welcome.findViewById<android.view.View>(R.id.btnLetsGo).performClick()
        assertEquals(HouseRulesActivity::class.java.name, nextStarted(welcome)?.component?.className)
    }

    @Test
    fun signedInUserGoesStraightToMain() {
        signIn()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(welcome)?.component?.className)
    }
}

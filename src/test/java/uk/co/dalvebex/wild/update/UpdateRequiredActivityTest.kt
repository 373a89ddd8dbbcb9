package uk.co.dalvebex.wild.update

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.dalvebex.wild.ViewIds
import uk.co.dalvebex.wild.readValue
import uk.co.dalvebex.wild.settle

// A class of its own, so a JVM of its own: here UserProperties (JVM-wide) is first used with nobody signed in
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredActivityTest {
    @Test
    fun shownBeforeSignInWritesNothingUnderUsers() {
        val shown = Robolectric.buildActivity(UpdateRequiredActivity::class.java).setup().get()
        assertEquals("UserID: ", shown.findViewById<TextView>(ViewIds.userIdText).text.toString())
        settle()
        assertNull(readValue("users"))
    }
}

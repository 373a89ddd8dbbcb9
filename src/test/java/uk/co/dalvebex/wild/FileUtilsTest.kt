package uk.co.dalvebex.wild

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @Test
    fun formatDurationPicksMinutesHoursOrDays() {
        val min = MyApp.appContext.getString(R.string.Minutes)
        val h = MyApp.appContext.getString(R.string.Hours)
        val d = MyApp.appContext.getString(R.string.Days)
        assertEquals("90 $min", formatDuration(90))
        assertEquals("100 $min", formatDuration(100))
        assertEquals("2.5 $h", formatDuration(150))
        assertEquals("83.3 $h", formatDuration(5000))
        assertEquals("5 $d", formatDuration(7200))
    }
}

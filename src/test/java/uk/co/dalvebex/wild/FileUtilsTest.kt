/*
 * Checks two helpers under Robolectric, which supplies MyApp.appContext for the unit strings and
 * the cache directory: how formatDuration picks a unit and rounds, and that copyStreamToFile
 * reports a stream that breaks partway through a copy.
 */
package uk.co.dalvebex.wild

import java.io.File
import java.io.IOException
import java.io.InputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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
        // The input is in minutes: 100 stays as minutes, 150 / 60 = 2.5 hours, 5000 / 60 = 83.33
        // shown as 83.3 hours, and 7200 / 1440 = 5 days, printed without a decimal.
        assertEquals("90 $min", formatDuration(90))
        assertEquals("100 $min", formatDuration(100))
        assertEquals("2.5 $h", formatDuration(150))
        assertEquals("83.3 $h", formatDuration(5000))
        assertEquals("5 $d", formatDuration(7200))
    }

    @Test
    fun copyThatFailsMidwayIsReportedToTheCaller() {
        // The stream yields 3000 bytes of value 7 and then throws, so the copy is already under
        // way when it fails.
        val broken = object : InputStream() {
            var left = 3000
            override fun read() = if (left-- > 0) 7 else throw IOException("read failed")
        }
        val copy = File(MyApp.appContext.cacheDir, "copy.jpg")
        assertThrows(IOException::class.java) { copyStreamToFile(broken, copy) }
    }
}

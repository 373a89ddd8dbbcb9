/*
 * Formats a minute count as minutes, hours or days with localized unit names. Also copies an input
 * stream into a file and closes both streams when it finishes.
 */
package uk.co.dalvebex.wild

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

fun formatDuration(nMin: Int): String {
    val context = MyApp.appContext
    val min = context.getString(R.string.Minutes)
    val h = context.getString(R.string.Hours)
    val d = context.getString(R.string.Days)

    // Rounds to one decimal place, dropping the decimal for whole numbers
    fun formatNumber(value: Double): String {
        // Multiply by ten, round half to even, then divide back: 1.25 becomes 1.2, and 2.0 prints
        // as 2.
        val round = Math.rint(value * 1e1) / 1e1
        return if (round % 1.0 == 0.0)
            round.toInt().toString()
        else
            round.toString()
    }

    // Counts up to 100 stay in minutes, counts up to 5000 become hours, and larger counts become
    // days; for example 150 gives 2.5 hours and 7200 gives 5 days.
    return when {
        nMin <= 100 -> {
            "$nMin $min"
        }
        nMin <= 5000 -> {
            val hours = nMin / 60.0
            "${formatNumber(hours)} $h"
        }
        nMin > 5000 -> {
            val days = nMin / (24 * 60).toDouble()
            "${formatNumber(days)} $d"
        }
        else -> "$nMin $min"
    }
}

/**
 * Copies in 1 KB chunks. Any exception is printed and rethrown, so the caller knows the file is
 * not complete.
 */
fun copyStreamToFile(`in`: InputStream, dst: File?) {
    var out: OutputStream? = null
    try {
        out = FileOutputStream(dst)
        val buf = ByteArray(1024)
        var len: Int
        // read returns -1 at the end of the stream, which ends the loop.
        while (`in`.read(buf).also { len = it } > 0) {
            out.write(buf, 0, len)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        throw e
    } finally {
        try {
            out?.close()
            `in`.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

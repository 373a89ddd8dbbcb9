/*
 * Room applies these through AppDatabase, storing a Joda DateTime as its epoch milliseconds and
 * rebuilding it from them.
 */
package uk.co.dalvebex.wild.LocalPersistence.room

import androidx.room.TypeConverter
import org.joda.time.DateTime

/* Converts DateTime values to and from stored timestamps */
class DateConverter {
    @TypeConverter
    fun toTimestamp(time: DateTime?): Long? {
        // A null time is written as 0 rather than as null.
        return time?.millis ?: 0
    }

    @TypeConverter
    fun fromTimestamp(timestamp: Long?): DateTime? {
         return timestamp?.let { millis -> DateTime(millis) }
    }
}

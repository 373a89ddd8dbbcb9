/*
 * Room database at schema version 1 with one table, NaughtyListEntry, whose DateTime columns go
 * through DateConverter.
 */
package uk.co.dalvebex.wild.LocalPersistence.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [NaughtyListEntry::class], version = 1)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getNaughtyListDao(): NaughtyListDao
}

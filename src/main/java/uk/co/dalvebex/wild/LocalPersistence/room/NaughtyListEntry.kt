/*
 * Room entity for the NaughtyList table, keyed by a string uid, holding a naughty-list flag and
 * two DateTime values stored as milliseconds through DateConverter.
 */
package uk.co.dalvebex.wild.LocalPersistence.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.joda.time.DateTime

@Entity(tableName = "NaughtyList")
data class NaughtyListEntry(
    @PrimaryKey val uid: String,
    @ColumnInfo(name = "on_naughty_list") val OnNaughtyList: Boolean,
    @ColumnInfo(name = "date_added_database") val DateAddedDatabase: DateTime,
    @ColumnInfo(name = "date_added_naughty_list") val DateAddedNaughtyList: DateTime
)

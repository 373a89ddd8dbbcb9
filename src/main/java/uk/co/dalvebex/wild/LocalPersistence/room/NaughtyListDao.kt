/*
 * Room data-access interface for the NaughtyList table: inserts one or many entries, deletes by
 * primary key, and lists every entry oldest date_added_naughty_list first.
 */
package uk.co.dalvebex.wild.LocalPersistence.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NaughtyListDao {
    /**
     * The default conflict strategy aborts, so inserting an existing uid fails with a constraint
     * error.
     */
    @Insert
    fun insert(entry: NaughtyListEntry)

    @Insert
    fun insertAll(vararg entries: NaughtyListEntry)

    @Delete
    fun delete(entry: NaughtyListEntry)

    @Query("SELECT * FROM NaughtyList ORDER BY date_added_naughty_list ASC")
    fun getAll(): List<NaughtyListEntry>
}

/*
 * Checks the Room table behind the naughty list DAO through the app's shared DatabaseProvider
 * database. Every DAO call runs on a single-thread executor, and the test blocks on the returned
 * future. One test covers insert, insertAll and the read order; the other covers a refused
 * duplicate uid and delete.
 */
package uk.co.dalvebex.wild.LocalPersistence.room

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.Executors
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NaughtyListTableTest {
    @Test
    fun entriesAreStoredAndReadBackOldestAdditionFirst() {
        val dao = DatabaseProvider.database.getNaughtyListDao()
        val now = DateTime.now()
        // Room refuses the main thread, so the app reaches it from a background coroutine
        val all = Executors.newSingleThreadExecutor().submit<List<NaughtyListEntry>> {
            dao.insert(NaughtyListEntry("b", true, now, now.minusDays(1)))
            dao.insertAll(NaughtyListEntry("a", false, now, now.minusDays(2)))
            dao.getAll()
        }.get().filter { it.uid == "a" || it.uid == "b" } // the table is shared by the JVM's tests
        // b was inserted first but dated one day back and a two days back, so getAll is expected
        // to put a ahead of b.
        assertEquals(listOf("a", "b"), all.map { it.uid })
        assertEquals(now.minusDays(1).millis, all[1].DateAddedNaughtyList.millis)
        assertEquals(true, all[1].OnNaughtyList)
    }

    @Test
    fun anExistingUidIsNotOverwrittenAndDeleteRemovesTheEntry() {
        val dao = DatabaseProvider.database.getNaughtyListDao()
        val now = DateTime.now()
        val left = Executors.newSingleThreadExecutor().submit<List<NaughtyListEntry>> {
            dao.insert(NaughtyListEntry("c", true, now, now))
            val refused = runCatching { dao.insert(NaughtyListEntry("c", false, now, now)) }
            assertTrue(refused.exceptionOrNull() is android.database.sqlite.SQLiteConstraintException)
            assertEquals(true, dao.getAll().single { it.uid == "c" }.OnNaughtyList)
            // delete is handed a fresh object with the same uid rather than the stored one, and
            // the entry is still expected to go.
            dao.delete(NaughtyListEntry("c", true, now, now))
            dao.getAll()
        }.get()
        assertTrue(left.none { it.uid == "c" })
    }
}

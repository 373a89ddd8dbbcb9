/*
 * Tests how chats with users on the naughty list are handled, and how those answers are cached in
 * Room. The first test turns on suppression in remote config, writes eve's listing time in
 * seconds, seeds chats with eve and bob, and starts MainActivity. It then reads the loaded
 * messages from the shared MainViewModel and the cached answers from the DAO. The second test
 * seeds the cache directly and checks that a new ForeignUserProperties keeps recent entries and
 * deletes old ones.
 */
package uk.co.dalvebex.wild.chat

import com.google.firebase.database.FirebaseDatabase
import kotlin.concurrent.thread
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.dalvebex.wild.LocalPersistence.room.DatabaseProvider
import uk.co.dalvebex.wild.LocalPersistence.room.NaughtyListEntry
import uk.co.dalvebex.wild.Messaging.userstate.ForeignUserProperties
import uk.co.dalvebex.wild.chat.ChatTestData.chat
import uk.co.dalvebex.wild.chat.ChatTestData.message
import uk.co.dalvebex.wild.chat.ChatTestData.waitFor
import uk.co.dalvebex.wild.ui.login.MainViewModel
import uk.co.dalvebex.wild.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class NaughtyListTest {
    @Test
    fun naughtyPartnersLaterMessagesHiddenAndTheAnswerCached() {
        val me = ChatTestData.signIn()
        ChatTestData.serveConfig(mapOf("androidSuppressNaughtyListChats" to true))
        // eve was put on the list two minutes ago: her older message stays, the newer one is hidden
        FirebaseDatabase.getInstance().getReference("naughtyList/eve").setValue(DateTime.now().minusMinutes(2).millis / 1000)
        val withEve = chat(me, "eve", 600)
        message(withEve, "eve", me, "before", 300)
        message(withEve, "eve", me, "after", 30)
        val withBob = chat(me, "bob", 600)
        message(withBob, "bob", me, "fine", 30)

        Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val io = MainViewModel.CurrentInstance().chat
        // Gives the contents of a chat's loaded messages, or null until that chat has loaded.
        val texts = { id: String -> io.messagesLiveData.value!![id]?.map { it.message.content } }
        // Waits for both chats to load, and the extra waitFor then lets filtering finish before
        // the lists are compared.
        assertTrue(waitFor { texts(withBob) != null && texts(withEve) != null })
        waitFor()
        assertEquals(listOf("fine"), texts(withBob))
        assertEquals(listOf("before"), texts(withEve))

        // Answers are held per uid. Bob is looked up too, so users who are not listed get an entry
        // marked false.
        val foreign = MainViewModel.CurrentInstance().ForeignUserProperties.naughtyListDetails
        assertTrue(foreign["eve"]!!.onNaughtyList)
        assertEquals(false, foreign["bob"]!!.onNaughtyList)
        var cached = emptyList<NaughtyListEntry>()
        // Room by default rejects queries on the main thread, so the DAO is read on a separate
        // thread and joined.
        thread { cached = DatabaseProvider.database.getNaughtyListDao().getAll() }.join()
        assertEquals(true, cached.first { it.uid == "eve" }.OnNaughtyList)
    }

    @Test
    fun startLoadsVerdictsCachedWithinSixHoursAndDropsOlderOnes() {
        val dao = DatabaseProvider.database.getNaughtyListDao()
        val now = DateTime.now()
        // "fresh" was cached one hour ago and "stale" seven hours ago, which sits on each side of
        // the six-hour cut named by the test.
        thread { dao.insertAll(NaughtyListEntry("fresh", true, now.minusHours(1), now.minusDays(1)),
            NaughtyListEntry("stale", true, now.minusHours(7), now.minusDays(1))) }.join()
        // Creating the object is enough to start loading the cache.
        val foreign = ForeignUserProperties()
        // Reads the cached uids from the DAO on a thread and joins it before returning them.
        val uids = { var all = emptyList<String>(); thread { all = dao.getAll().map { it.uid } }.join(); all }
        // Waits until the fresh entry is loaded into memory and the stale one has been deleted
        // from the table.
        assertTrue(waitFor { foreign.naughtyListDetails.containsKey("fresh") && "stale" !in uids() })
        assertFalse(foreign.naughtyListDetails.containsKey("stale"))
        assertTrue("fresh" in uids())
    }
}

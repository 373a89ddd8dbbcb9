/*
 * Keeps a per-user record of whether each other user is on the naughty list, and runs registered
 * filters against that record. At construction, a background coroutine loads cached rows from
 * Room, deleting stale rows instead of loading them. processUser skips ids already in the map. For
 * other ids it reads the user's naughtyList node from Firebase, stores the result in the map and
 * in Room, then tests every filter. Filters that match are removed from the list. The map and
 * filter list are thread-safe collections because these coroutines and callers on other threads
 * share them.
 */
package uk.co.dalvebex.wild.Messaging.userstate

import android.annotation.SuppressLint
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import uk.co.dalvebex.wild.LocalPersistence.room.DatabaseProvider
import uk.co.dalvebex.wild.LocalPersistence.room.NaughtyListEntry
import uk.co.dalvebex.wild.Messaging.awaitValue
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

@SuppressLint("CheckResult")
class ForeignUserProperties {

    /**
     * Filters are tested in processUser and removed once they match a user.
     */
    val filters = CopyOnWriteArrayList<NaughtyListFilter>()
    /**
     * Keyed by user id and filled by both the init loader and processUser.
     */
    val naughtyListDetails: MutableMap<String, NaughtyListDetails> = Collections.synchronizedMap(mutableMapOf())

    init {
        val database = DatabaseProvider.database
        GlobalScope.launch {
            val naughtyListEntryDao = database.getNaughtyListDao()
            val entries = naughtyListEntryDao.getAll()

            for (entry in entries) {
                // DateAddedDatabase is the time the row was written by processUser, not when the
                // user joined the list.
                val entryExpiry = entry.DateAddedDatabase.plusHours(6)

                // Entries stored six hours ago or more are removed instead of being loaded
                if (!entryExpiry.isAfterNow) {
                    naughtyListEntryDao.delete(entry)
                    continue
                }

                naughtyListDetails[entry.uid] = NaughtyListDetails(entry.OnNaughtyList, entry.DateAddedNaughtyList)
            }
        }
    }

    fun processUser(userId: String) {
        // A cached or previously fetched result stops a second Firebase read for the same user.
        if (naughtyListDetails.containsKey(userId)) return

        GlobalScope.launch {
            val firebaseDatabase = FirebaseDatabase.getInstance()

            val ref = firebaseDatabase.reference
                    .child("naughtyList")
                    .child(userId)

            val snapshot = ref.awaitValue()

            try {
                // A missing node or a null value means the user is not listed.
                val onNaughtyList = snapshot.exists() && snapshot.value != null

                // The stored value is in seconds since the epoch
                val firstAddedToNaughtyList = if (!onNaughtyList) DateTime() else DateTime((snapshot.value as Long) * 1000)
                naughtyListDetails[userId] = NaughtyListDetails(onNaughtyList, firstAddedToNaughtyList)
                try {
                    val database = DatabaseProvider.database
                    naughtyListDetails[userId]?.let {
                        val naughtyListEntry = NaughtyListEntry(userId,
                                it.onNaughtyList,
                                DateTime.now(), it.firstAddedToNaughtyList)
                        // DateTime.now() is stored as the write time, and init later measures the
                        // six-hour expiry from it.
                        database.getNaughtyListDao().insertAll(naughtyListEntry)
                    }
                } catch (e: Exception) {
                    Log.e("ForeignUserProperties", "Failed to store detail using room: ${e.message}")
                }
            } catch (e: Exception) {
                // If the lookup fails, the user is recorded as not listed, so filters still get
                // details to test and later calls do not retry.
                naughtyListDetails[userId] = NaughtyListDetails(false, DateTime())
                Log.e("ForeignUserProperties", "Something went wrong when checking if user is on naughty list: ${e.message}")
            }

            val matchingFilters = mutableListOf<NaughtyListFilter>()

            // Loops over a snapshot, so filters added meanwhile do not affect this pass.
            filters.forEach {
                try {
                    // The !! holds because both branches above stored an entry for userId. A
                    // filter that throws is logged and stays in the list.
                    if (it.matches(userId, naughtyListDetails[userId]!!)) matchingFilters.add(it)
                } catch (e: Exception) {
                    Log.e("ForeignProps", e.message ?: "no exception?")
                }
            }

            // We put it in a list because if we remove items while iterating over
            // filters, that might just crash the app!
            matchingFilters.forEach {
                filters.remove(it)
            }
            matchingFilters.clear()
        }
    }
}

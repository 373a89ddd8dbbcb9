/*
 * Holds one app-wide Room database file named wild-database, built with MyApp.appContext when
 * DatabaseProvider is first accessed.
 */
package uk.co.dalvebex.wild.LocalPersistence.room

import androidx.room.Room
import uk.co.dalvebex.wild.MyApp

object DatabaseProvider {
    // Shared Room database instance
    @Volatile
    var database: AppDatabase = Room.databaseBuilder(
        MyApp.appContext,
        AppDatabase::class.java, "wild-database"
    ).build()
        private set
}

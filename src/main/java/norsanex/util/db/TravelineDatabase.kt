/*
 * Opens the Room database file traveline.db, holding the recent_addresses table, lazily and once
 * per process through getInstance.
 */
package norsanex.util.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import norsanex.model.RecentAddress

/**
 * exportSchema = false stops Room writing a schema file at build time.
 */
@Database(entities = [RecentAddress::class], version = 1, exportSchema = false)
abstract class TravelineDatabase : RoomDatabase() {

    abstract fun travelineDao(): RecentAddressDao

    companion object {
        private const val DATABASE_NAME = "traveline.db"

        private var INSTANCE: TravelineDatabase? = null

        fun getInstance(ctx: Context): TravelineDatabase? {
            synchronized(TravelineDatabase::class) {
                if (INSTANCE == null) {
                    // applicationContext keeps the database from holding on to an activity passed
                    // as ctx; the lock makes concurrent first callers share one build.
                    INSTANCE = Room.databaseBuilder(ctx.applicationContext, TravelineDatabase::class.java, DATABASE_NAME).build()
                }
            }
            return INSTANCE
        }
    }
}

/*
 * Room database with tables for TrackEntity and PointEntity at schema version 1, reached through
 * trackDao.
 */
package tj.bus.driver.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Локальная база треков; AppDatabase_Impl и TrackDao_Impl написаны под эту схему. */
@Database(entities = [TrackEntity::class, PointEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao

    companion object {
        /**
         * Uses the application context so the database holds no Activity. Each call opens a new
         * Room instance over tracks.db.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "tracks.db").build()
    }
}

/*
 * Keeps one lazily built Room database for recent photos per process and exposes its photo DAO
 * through the instance getDatabase returns.
 */
package com.ixlevia.posters.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class RecentPhotosDatabase : RoomDatabase() {
    abstract fun photoDao(): RecentPhotoDao

    companion object {
        /**
         * Volatile so a thread taking the unlocked fast path sees an instance that is fully built.
         */
        @Volatile private var _db: RecentPhotosDatabase? = null

        fun getDatabase(context: Context): RecentPhotosDatabase {
            val instance = _db
            return instance ?: synchronized(this) {
                // Second check under the lock: another thread may have built the database after
                // the unlocked read, and returning it here avoids opening a second instance.
                _db?.let { return it }
                // The application context keeps the singleton from holding an Activity; downgrades
                // and upgrades starting at version 1 drop the data instead of migrating it.
                val dbInstance = Room.databaseBuilder(context.applicationContext, RecentPhotosDatabase::class.java, "recent-photos.db")
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .fallbackToDestructiveMigrationFrom(1)
                    .build()
                _db = dbInstance
                dbInstance
            }
        }
    }
}

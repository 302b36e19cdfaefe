/*
 * Declares the Room database for the gradient table. Its companion object builds a single shared
 * instance lazily, on the first request.
 */
package com.ixlevia.photostudio.db.gradient

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import gradient2.GradientDao
import gradient2.GradientEntity

@Database(
    entities = [GradientEntity::class],
    version = 1,
    exportSchema = false
)
abstract class GradientDatabase : RoomDatabase() {
    abstract fun gradientDao(): GradientDao

    companion object {
        @Volatile
        private var INSTANCE: GradientDatabase? = null
        private val LOCK = Any()

        private fun buildDatabase(context: Context): GradientDatabase {
            // The application context keeps the long-lived singleton from holding on to an
            // Activity.
            val appContext = context.applicationContext
            val databaseBuilder = Room.databaseBuilder(appContext, GradientDatabase::class.java, "gradient.db")
            // With no migrations defined, a version change drops and recreates the tables, so
            // stored gradients are lost.
            return databaseBuilder.fallbackToDestructiveMigration().build()
        }

        @JvmStatic
        fun getOrCreateDatabase(context: Context): GradientDatabase {
            // The volatile read skips the lock once the instance exists. The second check inside
            // the lock stops two threads from both building it.
            return INSTANCE ?: synchronized(LOCK) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }
    }
}

/*
 * Room database with two tables, tag and recent_image, exposing one DAO for each. getDatabase
 * builds a single process-wide instance on first call, using double-checked locking over a
 * volatile field. Later calls return the same object. The instance is registered with a
 * hand-written migration from schema 2 to 3, which rebuilds recent_image with a search_query
 * column.
 */
package com.ixlevia.pixabay.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import storage.RecentImageDao
import storage.TagDao

abstract class PixabayDatabase : RoomDatabase() {

    abstract val tagDao: TagDao

    abstract val recentImageDao: RecentImageDao

    companion object {
        /**
         * Volatile makes a finished assignment visible to other threads, so the unlocked first
         * check in getDatabase can see the built instance.
         */
        @Volatile
        private var INSTANCE: PixabayDatabase? = null

        fun getDatabase(context: Context): PixabayDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check runs under the lock, so two threads that both saw null
                // still build only one database. The application context keeps the singleton from
                // holding a caller's short-lived context.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PixabayDatabase::class.java,
                    "pixabay-gallery.db"
                ).addMigrations(Migration2To3())
                    .build()

                INSTANCE = instance
                instance
            }
        }

        class Migration2To3 : Migration(2, 3) {
            /**
             * Each copied row keeps its id, URLs and modified time. The new table replaces the old
             * one only after every row has been copied.
             */
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create temporary table with new schema
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `recent_image_new` (" +
                        "`id` INTEGER PRIMARY KEY NOT NULL, " +
                        "`preview_url` TEXT NOT NULL, " +
                        "`image_url` TEXT NOT NULL, " +
                        "`search_query` TEXT NOT NULL, " +
                        "`modified` INTEGER NOT NULL)"
                )

                // Copy old data with missing search_query set to ""
                database.execSQL(
                    "INSERT INTO `recent_image_new` " +
                        "(`id`, `preview_url`, `image_url`, `search_query`, `modified`) " +
                        "SELECT `id`, `preview_url`, `image_url`, '', `modified` FROM `recent_image`"
                )

                // Drop old table
                database.execSQL("DROP TABLE `recent_image`")

                // Rename new table to old name
                database.execSQL("ALTER TABLE `recent_image_new` RENAME TO `recent_image`")
            }
        }
    }
}

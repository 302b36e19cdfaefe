/*
 * Defines the Room database that stores canvas sizes grouped into numbered categories, reached
 * through one process-wide instance. getDatabase builds that instance on first use from
 * StudioLib's context, with migrations from EmptyMigrations and destructive fallback for old
 * versions. populateDefaultStyleDimensions is the entry point for default data. It returns at once
 * and, on an IO coroutine tied to the process lifecycle, counts the stored sizes and fills in the
 * built-in set when fewer than twelve exist. seedAsync writes categories 1 to 10 and 39 sizes in a
 * single transaction, so a failure leaves no partial seed.
 */
package com.ixlevia.posters.db

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import androidx.room.RoomDatabase
import app.context.StudioLib
import app.posters.model.StyleDimension
import app.posters.model.StyleDimensionCategoryName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class StyleDimensionsDatabase : RoomDatabase() {

    /**
     * Implemented by StyleDimensionsDatabase_Impl, which lazily creates and caches the DAO.
     */
    abstract fun dimensionDao(): DimensionDao

    companion object {
        /**
         * Volatile so the unlocked read in getDatabase sees a fully constructed instance.
         */
        @Volatile private var _db: StyleDimensionsDatabase? = null
        /**
         * Private lock object, so code outside this class cannot hold the same monitor and stall
         * creation.
         */
        private val lock = Any()

        /**
         * Double-checked locking: the fast path skips the lock once _db is set, and the inner
         * check stops two threads that both saw null from building two databases.
         */
        fun getDatabase() = _db ?: synchronized(lock) {
            // Takes its context from StudioLib instead of a parameter, so StudioLib must be
            // initialized before the first call.
            _db ?: createDatabase(StudioLib.getContext()).also { _db = it }
        }

        private fun createDatabase(context: Context): StyleDimensionsDatabase {
            // Registers every migration EmptyMigrations supplies; versions 1, 2 and 3 are also
            // allowed to drop all data when Room has no migration path from them.
            return Room.databaseBuilder(context, StyleDimensionsDatabase::class.java, "style_dimensions")
                .addMigrations(*EmptyMigrations.getMigrations())
                .fallbackToDestructiveMigrationFrom(1, 2, 3)
                .build()
        }

        /**
         * Runs synchronously on the caller's thread despite its name; the only caller in this
         * class invokes it from an IO coroutine.
         */
        private fun seedAsync(db: StyleDimensionsDatabase) {
            // A single transaction makes the category and size inserts succeed or fail together,
            // so a crash mid-seed leaves neither half.
            db.runInTransaction {
                val dimensionDao = db.dimensionDao()

                // Creates category rows with ids 1 through 10, the same range used as categoryId
                // in the sizes below.
                val newCategories = (1..10).map { StyleDimensionCategoryName(it) }
                // The dimensions table declares no foreign key, so only this list keeps each
                // categoryId pointing at one of these ten rows.
                dimensionDao.insertCategories(*newCategories.toTypedArray())
                // Inserts 39 sizes with ids 1 to 39; per category 1 to 10 the counts are 4, 6, 4,
                // 3, 3, 4, 3, 2, 6 and 4. Only the four sizes in category 1 get lastTimeUsed set
                // to the current time, each from its own clock read. The rest take whatever
                // default the StyleDimension constructor provides. How rows whose ids already
                // exist are treated depends on DimensionDao's insert strategy.
                db.dimensionDao().insertDimensions(
                    StyleDimension(
                        id = 1,
                        categoryId = 1,
                        width = 1080,
                        height = 1080,
                        lastTimeUsed = System.currentTimeMillis()
                    ),
                    StyleDimension(
                        id = 2,
                        categoryId = 1,
                        width = 1080,
                        height = 1350,
                        lastTimeUsed = System.currentTimeMillis()
                    ),
                    StyleDimension(
                        id = 3,
                        categoryId = 1,
                        width = 1080,
                        height = 1920,
                        lastTimeUsed = System.currentTimeMillis()
                    ),
                    StyleDimension(
                        id = 4,
                        categoryId = 1,
                        width = 320,
                        height = 320,
                        lastTimeUsed = System.currentTimeMillis()
                    ),
                    StyleDimension(
                        id = 5,
                        categoryId = 2,
                        width = 1200,
                        height = 630
                    ),
                    StyleDimension(
                        id = 6,
                        categoryId = 2,
                        width = 1080,
                        height = 1080
                    ),
                    StyleDimension(
                        id = 7,
                        categoryId = 2,
                        width = 1080,
                        height = 1920
                    ),
                    StyleDimension(
                        id = 8,
                        categoryId = 2,
                        width = 1640,
                        height = 856
                    ),
                    StyleDimension(
                        id = 9,
                        categoryId = 2,
                        width = 820,
                        height = 312
                    ),
                    StyleDimension(
                        id = 10,
                        categoryId = 2,
                        width = 170,
                        height = 170
                    ),
                    StyleDimension(
                        id = 11,
                        categoryId = 3,
                        width = 2560,
                        height = 1440
                    ),
                    StyleDimension(
                        id = 12,
                        categoryId = 3,
                        width = 1280,
                        height = 720
                    ),
                    StyleDimension(
                        id = 13,
                        categoryId = 3,
                        width = 1080,
                        height = 1920
                    ),
                    StyleDimension(
                        id = 14,
                        categoryId = 3,
                        width = 800,
                        height = 800
                    ),
                    StyleDimension(
                        id = 15,
                        categoryId = 4,
                        width = 1500,
                        height = 500
                    ),
                    StyleDimension(
                        id = 16,
                        categoryId = 4,
                        width = 1024,
                        height = 512
                    ),
                    StyleDimension(
                        id = 17,
                        categoryId = 4,
                        width = 400,
                        height = 400
                    ),
                    StyleDimension(
                        id = 18,
                        categoryId = 5,
                        width = 1200,
                        height = 627
                    ),
                    StyleDimension(
                        id = 19,
                        categoryId = 5,
                        width = 1584,
                        height = 396
                    ),
                    StyleDimension(
                        id = 20,
                        categoryId = 5,
                        width = 400,
                        height = 400
                    ),
                    StyleDimension(
                        id = 21,
                        categoryId = 6,
                        width = 800,
                        height = 1200
                    ),
                    StyleDimension(
                        id = 22,
                        categoryId = 6,
                        width = 1080,
                        height = 1920
                    ),
                    StyleDimension(
                        id = 23,
                        categoryId = 6,
                        width = 800,
                        height = 450
                    ),
                    StyleDimension(
                        id = 24,
                        categoryId = 6,
                        width = 165,
                        height = 165
                    ),
                    StyleDimension(
                        id = 25,
                        categoryId = 7,
                        width = 800,
                        height = 800
                    ),
                    StyleDimension(
                        id = 26,
                        categoryId = 7,
                        width = 800,
                        height = 400
                    ),
                    StyleDimension(
                        id = 27,
                        categoryId = 7,
                        width = 500,
                        height = 500
                    ),
                    StyleDimension(
                        id = 28,
                        categoryId = 8,
                        width = 1600,
                        height = 1200
                    ),
                    StyleDimension(
                        id = 29,
                        categoryId = 8,
                        width = 600,
                        height = 600
                    ),
                    StyleDimension(
                        id = 30,
                        categoryId = 9,
                        width = 1080,
                        height = 1080
                    ),
                    StyleDimension(
                        id = 31,
                        categoryId = 9,
                        width = 1000,
                        height = 800
                    ),
                    StyleDimension(
                        id = 32,
                        categoryId = 9,
                        width = 1080,
                        height = 1920
                    ),
                    StyleDimension(
                        id = 33,
                        categoryId = 9,
                        width = 200,
                        height = 200
                    ),
                    StyleDimension(
                        id = 34,
                        categoryId = 9,
                        width = 1590,
                        height = 400
                    ),
                    StyleDimension(
                        id = 35,
                        categoryId = 9,
                        width = 1200,
                        height = 800
                    ),
                    StyleDimension(
                        id = 36,
                        categoryId = 10,
                        width = 1680,
                        height = 1680
                    ),
                    StyleDimension(
                        id = 37,
                        categoryId = 10,
                        width = 1024,
                        height = 768
                    ),
                    StyleDimension(
                        id = 38,
                        categoryId = 10,
                        width = 1944,
                        height = 600
                    ),
                    StyleDimension(
                        id = 39,
                        categoryId = 10,
                        width = 288,
                        height = 288
                    )
                )
            }
        }

        /**
         * Fire-and-forget: it returns before the count or seed happens, so callers cannot assume
         * the defaults are present right after calling it.
         */
        fun populateDefaultStyleDimensions() {
            // The process lifecycle scope outlives single screens, and Dispatchers.IO keeps the
            // blocking database calls off the main thread.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                // Fewer than 12 rows counts as needing defaults; for example, 0 or 11 stored sizes
                // trigger a seed, while 12 or more are left alone even if some defaults are
                // missing.
                val isEmpty = getDatabase().dimensionDao().getDimensionCount() < 12
                if (isEmpty) {
                    // With 1 to 11 rows present the seed still writes all 39 ids, so the existing
                    // rows meet the DAO's conflict handling.
                    seedAsync(getDatabase())
                }
            }
        }

    }
}

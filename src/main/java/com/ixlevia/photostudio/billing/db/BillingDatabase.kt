/*
 * Defines the Room database for pending purchases and cached SKU details at schema version 3, and
 * hands out one shared instance. getInstance builds it on the first call under a lock and
 * registers two migrations, so version 1 and 2 files are upgraded in place. It then starts a
 * background fill of the SKU details map. Later calls return the stored instance without locking.
 */
package com.ixlevia.photostudio.billing.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixlevia.photostudio.billing.utils.SkuOfferListConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Database(
    entities = [PendingPurchaseEntity::class, SkuDetailsEntity::class],
    version = 3
)
@TypeConverters(SkuOfferListConverter::class)
internal abstract class BillingDatabase : RoomDatabase() {
    abstract fun pendingPurchaseDao(): PendingPurchaseDao
    abstract fun skuDetailsDao(): SkuDetailsCache

    companion object {
        @Volatile
        private var instance: BillingDatabase? = null
        private val lock = Any()
        /**
         * Upgrades a version 1 file by adding price_micros; existing rows get 0, which
         * SkuDetailsCache.getPriceMicros treats as missing and answers with the caller's default.
         */
        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE sku_details ADD COLUMN price_micros INTEGER DEFAULT 0 not null")
            }
        }
        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE sku_details ADD COLUMN available_offers TEXT DEFAULT '[]' not null")
            }
        }

        @JvmStatic
        fun getInstance(context: Context): BillingDatabase {
            // Double-checked: the unlocked read serves the common case, and the second read inside
            // the lock stops two racing first callers from each building a database and each
            // launching a cache fill.
            return instance ?: synchronized(lock) {
                instance ?: buildDatabase(context).also { newInstance ->
                    instance = newInstance
                    // Fill the in-memory SKU details cache in the background
                    GlobalScope.launch(Dispatchers.Default) {
                        newInstance.skuDetailsDao().populateCache()
                    }
                }
            }
        }

        private fun buildDatabase(context: Context): BillingDatabase {
            val dbBuilder = Room.databaseBuilder(
                context.applicationContext,
                BillingDatabase::class.java,
                "billing.db")
            dbBuilder.addMigrations(migration1To2, migration2To3)

            return dbBuilder.build()
        }
    }
}

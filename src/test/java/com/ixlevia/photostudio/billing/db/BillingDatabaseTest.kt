package com.ixlevia.photostudio.billing.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * billing.db as the app opens it: a file written by an older version is migrated, keeps its cached
 * prices, and takes the offers and pending purchases that GoogleIAPClient writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingDatabaseTest {

    @Test
    fun aVersion2FileIsUpgradedAndKeepsItsCacheAndTakesNewOffers() {
        val context = RuntimeEnvironment.getApplication()
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("billing.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE pending_purchase (sku TEXT NOT NULL, purchase_state INTEGER NOT NULL, PRIMARY KEY(sku))")
            db.execSQL("CREATE TABLE sku_details (sku TEXT NOT NULL, price TEXT NOT NULL, price_micros INTEGER DEFAULT 0 NOT NULL, PRIMARY KEY(sku))")
            db.execSQL("INSERT INTO sku_details VALUES ('pack_a', '1,99 €', 1990000), ('pack_b', '2,99 €', 0)")
            db.version = 2
        }

        // Room refuses the main thread; the app reads and writes billing.db from IO threads too.
        var failure: Throwable? = null
        val worker = Thread { failure = runCatching { checkDatabase(context) }.exceptionOrNull() }
        worker.start()
        worker.join()
        failure?.let { throw it }
    }

    private fun checkDatabase(context: Application) {
        val database = BillingDatabase.getInstance(context)
        val skuDetails = database.skuDetailsDao()

        assertEquals("1,99 €", skuDetails.getPrice("pack_a", ""))
        assertEquals(1990000L, skuDetails.getPriceMicros("pack_a", 5L))
        assertEquals(5L, skuDetails.getPriceMicros("pack_b", 5L))
        assertTrue(skuDetails.findBySku("pack_a")!!.availableOffers.isEmpty())

        // What GoogleIAPClient does with fresh product details: insert, then refresh the cache.
        skuDetails.insertAll(listOf(SkuDetailsEntity("pack_a", "2,49 €", 2490000, listOf(SkuOffer("intro", "token")))))
        skuDetails.populateCache()
        assertEquals("2,49 €", skuDetails.getPrice("pack_a", ""))
        assertEquals(listOf(SkuOffer("intro", "token")), skuDetails.findBySku("pack_a")!!.availableOffers)

        val pending = database.pendingPurchaseDao()
        pending.insert(listOf(PendingPurchaseEntity("pack_b", 2)))
        assertEquals(listOf("pack_b"), pending.findBySkus(listOf("pack_a", "pack_b")).map { it.sku })
        pending.delete(pending.findBySkus(listOf("pack_b")))
        assertTrue(pending.findBySkus(listOf("pack_b")).isEmpty())
    }
}

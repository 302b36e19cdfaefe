/*
 * Stores SKU details through Room and keeps an in-memory map in front of them for price lookups.
 * populateCache copies every row into the map, and getOrLoad queries single rows that are not yet
 * present.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal abstract class SkuDetailsCache {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(entityList: List<SkuDetailsEntity>)

    @Query("SELECT * from sku_details WHERE sku = :sku")
    abstract fun findBySku(sku: String): SkuDetailsEntity?

    @Query("SELECT * from sku_details")
    abstract fun loadAll(): List<SkuDetailsEntity>

    private val cache = mutableMapOf<String, SkuDetailsEntity>()

    private fun getOrLoad(sku: String): SkuDetailsEntity? {
        return cache.getOrPut(sku) {
            // This return null exits getOrLoad without storing anything, so an unknown SKU is
            // queried again on every call.
            findBySku(sku) ?: return null
        }
    }

    fun populateCache() {
        cache += loadAll().associateBy { it.sku }
    }

    fun getPriceMicros(sku: String, default: Long): Long {
        val priceMicros = getOrLoad(sku)?.priceMicros
        // 0 counts as missing: a row upgraded by migration1To2 holds 0, so getPriceMicros("x",
        // 990000) returns 990000, while a stored 1990000 is returned as is.
        return if (priceMicros == null || priceMicros == 0L) default else priceMicros
    }

    fun getPrice(sku: String, default: String): String =
        getOrLoad(sku)?.price ?: default
}

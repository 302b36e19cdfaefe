/*
 * Declares the pending purchase queries: a lookup by a list of SKUs, an insert that replaces rows
 * with the same SKU, and a delete keyed by SKU.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface PendingPurchaseDao {
    @Query("SELECT * FROM pending_purchase WHERE sku in (:skuList)")
    fun findBySkus(skuList: List<String>): List<PendingPurchaseEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entityList: List<PendingPurchaseEntity>)

    @Delete
    fun delete(entityList: List<PendingPurchaseEntity>)
}

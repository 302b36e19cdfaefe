/*
 * Room access to the purchases table, matching rows by their purchase_id column.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface BillingDao {

    @Query("SELECT * FROM purchases WHERE purchase_id IN (:skuNames)")
    fun querySkus(skuNames: List<String>): List<SkuEntity>

    /**
     * REPLACE overwrites a row with the same purchase_id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(skus: List<SkuEntity>)

    @Update
    fun update(skus: List<SkuEntity>)
}

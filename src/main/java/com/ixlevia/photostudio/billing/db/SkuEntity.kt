/*
 * Room row in the purchases table storing a quantity for each sku, kept in the purchase_id column.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "purchases", primaryKeys = ["purchase_id"])
class SkuEntity(
    @ColumnInfo(name = "purchase_id")
    val sku: String,
    @ColumnInfo(name = "quantity")
    val quantity: Int
)

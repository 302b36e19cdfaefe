/*
 * Room row in the sku_details table, keyed by sku, holding a price string and its micros value.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sku_details")
class SkuDetails2(
    @PrimaryKey
    @ColumnInfo(name = "sku")
    val sku: String,
    @ColumnInfo(name = "price")
    val price: String,
    @ColumnInfo(name = "price_micros")
    val priceMicros: Long
)

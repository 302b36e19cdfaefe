/*
 * Maps one sku_details row: the price text, the price in micros and the offer list, which defaults
 * to empty and is stored as text through SkuOfferListConverter.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sku_details")
internal class SkuDetailsEntity(
    @PrimaryKey
    @ColumnInfo(name = "sku")
    val sku: String,
    @ColumnInfo(name = "price")
    val price: String,
    @ColumnInfo(name = "price_micros")
    val priceMicros: Long,
    @ColumnInfo(name = "available_offers")
    val availableOffers: List<SkuOffer> = emptyList()
)

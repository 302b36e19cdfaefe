/*
 * Maps one pending_purchase row: the SKU as primary key and its purchase state stored as an
 * integer.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_purchase")
internal class PendingPurchaseEntity(
    @PrimaryKey
    @ColumnInfo(name = "sku")
    val sku: String,
    @ColumnInfo(name = "purchase_state")
    val purchaseState: Int
)

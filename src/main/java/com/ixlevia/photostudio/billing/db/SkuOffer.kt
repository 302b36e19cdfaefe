/*
 * Room entity keyed by offer id with its token; isValid demands both be non-empty.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SkuOffer(
    @PrimaryKey
    val id: String,
    val token: String
) {
    fun isValid() = id.isNotEmpty() && token.isNotEmpty()
}

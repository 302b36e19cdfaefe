/*
 * Room type converters that store a List<SkuOffer> column as one Gson JSON string and rebuild the
 * list when reading.
 */
package com.ixlevia.photostudio.billing.utils

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixlevia.photostudio.billing.db.SkuOffer

class SkuOfferListConverter {
    @TypeConverter
    fun serialize(value : List<SkuOffer>) : String {
        return Gson().toJson(value)
    }

    // Carries the generic list type for Gson deserialization
    class SkuOfferListTypeToken : TypeToken<List<SkuOffer>>()

    @TypeConverter
    fun deserialize(value : String) : List<SkuOffer> {
        return try {
            // Both a null Gson result and any parse failure give an empty list, so a bad stored
            // value never throws.
            Gson().fromJson(value, SkuOfferListTypeToken().type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}

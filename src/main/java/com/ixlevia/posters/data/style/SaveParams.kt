/*
 * Holds three integers: width, height and a dimension id. It moves as a Parcelable, through a
 * Bundle under one fixed key, and as JSON through the SD Gson adapter, which uses the same width,
 * height and dimension_id keys as the annotations. Parcel writes and reads must keep the width,
 * height, dimensionId order.
 */
package com.ixlevia.posters.data.style

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import com.google.gson.annotations.SerializedName as SerializedKey
import java.lang.reflect.Type

class SaveParams(
    @SerializedKey("width")
    val width: Int,
    @SerializedKey("height")
    val height: Int,
    @SerializedKey("dimension_id")
    val dimensionId: Int
) : KParcelable {

    /**
     * Reads the three ints in the order writeToParcel writes them.
     */
    constructor(src: Parcel) : this(src.readInt(), src.readInt(), src.readInt())

    override fun describeContents(): Int = ParcelableUtils.getContentsFlags(this)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(dimensionId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SaveParams) return false

        if (width != other.width) return false
        if (height != other.height) return false
        if (dimensionId != other.dimensionId) return false

        return true
    }

    /**
     * Uses the usual 31-multiplier hash, e.g. width 2, height 3 and dimensionId 4 give
     * (2*31+3)*31+4 = 2019.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + dimensionId
        return result
    }


    override fun toString(): String {
        return "SaveParams(width=$width, height=$height, dimensionId=$dimensionId)"
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<SaveParams> = object : Parcelable.Creator<SaveParams> {
            override fun createFromParcel(parcel: Parcel): SaveParams {
                return SaveParams(parcel)
            }

            override fun newArray(size: Int): Array<SaveParams?> {
                return arrayOfNulls(size)
            }
        }

        private const val KEY = "key.save.params"

        /**
         * Stores data under the fixed key, replacing any earlier value, and returns the same
         * bundle for chaining; a null data is stored as a null entry.
         */
        fun putSaveParams(bundle: Bundle, data: SaveParams?): Bundle {
            bundle.putParcelable(KEY, data)
            return bundle
        }

        /**
         * Returns null when the bundle is null or lacks the key, otherwise the stored value, which
         * may itself be null.
         */
        fun getSaveParams(bundle: Bundle?): SaveParams? {
            return if (bundle != null && bundle.containsKey(KEY)) {
                bundle.getParcelable(KEY)
            } else {
                null
            }
        }

        class SD : JsonDeserializer<SaveParams>, JsonSerializer<SaveParams> {

            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): SaveParams {
                // A missing width or height falls back to 0, but dimension_id has no fallback and
                // must be present.
                val jsonElement = json.asJsonObject

                return SaveParams(
                    jsonElement["width"]?.asInt ?: 0,
                    jsonElement["height"]?.asInt ?: 0,
                    jsonElement["dimension_id"].asInt
                )
            }

            override fun serialize(
                src: SaveParams,
                typeOfSrc: Type,
                context: JsonSerializationContext
            ): JsonElement {
                // Always writes all three keys, so its output carries the dimension_id that
                // deserialize requires.
                val jsonElement = JsonObject()
                jsonElement.addProperty("width", src.width)
                jsonElement.addProperty("height", src.height)
                jsonElement.addProperty("dimension_id", src.dimensionId)
                return jsonElement
            }

        }
    }
}

/*
 * Holds one page item's logo, font, optional text with alpha and color, scale, optional animation
 * and layer index. The nested SD adapter maps it to and from a JSON object by hand, filling
 * defaults for absent keys. The Parcel constructor and writeToParcel carry every field, including
 * page and uuid. pageIndex and uuid sit outside the constructor, so each path that rebuilds an
 * instance must set them afterwards.
 */
package com.ixlevia.posters.data.style

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.utils.ParcelableUtils
import com.google.gson.annotations.SerializedName as c
import java.lang.reflect.Type
import java.util.UUID

/**
 * layerIndex defaults to Int.MAX_VALUE, the same fallback the JSON reader uses when the key is
 * missing.
 */
data class StyleWatermark constructor(
        @c("id") val id: Int,
        @c("logo") var logo: String,
        @c("font") val fontName: String,
        @c("text") val text: String?,
        @c("textAlpha") val textAlpha: Int?,
        @c("textColor") val textColor: Int?,
        @c("scale") val scale: Float,
        @c("animation") val animation: Animation? = null,
        @c("layerIndex") override var layerIndex: Int = Int.MAX_VALUE) : StyleItem {

    /**
     * Not a constructor property, so equals, hashCode and copy ignore it; JSON never carries it,
     * so deserialized items start on page 0.
     */
    override var pageIndex: Int = 0

    /**
     * Also left out of equals and copy; each new instance draws a random id unless a caller
     * overwrites it.
     */
    override var uuid: UUID = UUID.randomUUID()

    override val isTouchable = true

    // Copy that keeps the page and the identity of this item
    fun duplicate() = copy().apply {
        // copy() rebuilds only constructor properties, which would reset the page to 0 and draw a
        // new uuid, so both are restored here.
        pageIndex = this@StyleWatermark.pageIndex
        uuid = this@StyleWatermark.uuid
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StyleWatermark> = object : Parcelable.Creator<StyleWatermark> {

            override fun createFromParcel(source: Parcel): StyleWatermark {
                return StyleWatermark(source)
            }

            override fun newArray(size: Int): Array<StyleWatermark?> {
                return arrayOfNulls(size)
            }
        }



        /**
         * Uses the same keys as the SerializedName annotations, but writes no uuid or pageIndex.
         */
        class SD : JsonDeserializer<StyleWatermark>, JsonSerializer<StyleWatermark> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): StyleWatermark {
                val jsonObject = json.asJsonObject


                // serialize omits the key for a null animation, so this branch returns null for it
                // again.
                val animation = if (jsonObject.has("animation")) {
                    context.deserialize(jsonObject.get("animation"), Animation::class.java) as Animation?
                } else null

                // An empty or missing uuid gets a fresh one
                val uuid = if (jsonObject.has("uuid")) {
                    val v = jsonObject.get("uuid")
                    if (v.asString.isNotEmpty()) {
                        // UUID.fromString throws IllegalArgumentException on text that is not a
                        // valid UUID.
                        UUID.fromString(jsonObject.get("uuid").asString)
                    } else {
                        UUID.randomUUID()
                    }
                } else UUID.randomUUID()



                // Absent keys fall back to id 1, empty logo and font, null text, alpha and color,
                // scale 1 and layerIndex Int.MAX_VALUE; for example, an object holding only a logo
                // gives id 1 and scale 1f.
                return StyleWatermark(
                        jsonObject.get("id")?.asInt ?: 1,
                        jsonObject.get("logo")?.asString ?: "",

                        jsonObject.get("font")?.asString ?: "",
                        jsonObject.get("text")?.asString,

                        jsonObject.get("textAlpha")?.asInt,
                        jsonObject.get("textColor")?.asInt,

                        jsonObject.get("scale")?.asFloat ?: 1f,
                        animation,
                        jsonObject.get("layerIndex")?.asInt ?: Int.MAX_VALUE

                ).apply {
                    this.uuid = uuid
                }

            }

            override fun serialize(src: StyleWatermark, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                val jsonObject = JsonObject()
                jsonObject.addProperty("id", src.id)
                jsonObject.addProperty("logo", src.logo)
                jsonObject.addProperty("font", src.fontName)
                jsonObject.addProperty("text", src.text)
                jsonObject.addProperty("textAlpha", src.textAlpha)
                jsonObject.addProperty("textColor", src.textColor)
                jsonObject.addProperty("scale", src.scale)
                if (src.animation != null) jsonObject.add("animation", context.serialize(src.animation))
                jsonObject.addProperty("layerIndex", src.layerIndex)
                return jsonObject

            }
        }

    }

    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * misreads every later field; a null logo or font makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readValue(Int::class.java.classLoader) as String?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readFloat(),
        parcel.readParcelable(Animation::class.java.classLoader),
        parcel.readValue(Int::class.java.classLoader) as Int
    ) {
        // Read last because writeToParcel writes pageIndex and uuid after the constructor fields.
        pageIndex = parcel.readInt()
        uuid = parcel.readSerializable() as UUID
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(id)
            writeString(logo)
            writeString(fontName)
            writeValue(text)
            writeValue(textAlpha)
            writeValue(textColor)
            writeFloat(scale)
            // A null animation is written as a null parcelable, which readParcelable turns back
            // into null.
            writeParcelable(animation, flags)
            writeValue(layerIndex)
            writeInt(pageIndex)
            writeSerializable(uuid)
        }
    }
}

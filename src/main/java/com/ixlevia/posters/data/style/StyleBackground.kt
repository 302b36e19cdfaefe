/*
 * Describes a page background (color, texture, gradient, simple style, file path, shader geometry
 * and video trim range) and rebuilds it from a Parcel or from JSON. The Parcel constructor reads
 * fields in the order writeToParcel writes them, with pageIndex and uuid last. SD fills defaults
 * for absent JSON keys. pageIndex and uuid sit outside the primary constructor, so copy() drops
 * them and duplicate restores them.
 */
package com.ixlevia.posters.data.style

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.ixlevia.posters.utils.ParcelableUtils
import com.google.gson.annotations.SerializedName as c
import java.lang.reflect.Type
import java.util.UUID

/**
 * Each property maps to a same-named JSON key through the aliased SerializedName annotation.
 */
data class StyleBackground(
    @field:[c("color")] var color: Int,
    @field:[c("textureId")] var textureId: Int,
    @field:[c("path")] var path: String,
    @field:[c("simpleStyleId")] var simpleStyleId: Int,
    @field:[c("gradientId")] var gradientId: Int,
    @field:[c("x1")] val x1: Float,
    @field:[c("y1")] val y1: Float,
    @field:[c("x2")] val x2: Float,
    @field:[c("y2")] val y2: Float,
    @field:[c("scale")] val scale: Float,
    @field:[c("shaderScale")] val shaderScale: Float,
    @field:[c("shaderOffsetX")] val shaderOffsetX: Float,
    @field:[c("shaderOffsetY")] val shaderOffsetY: Float,
    @field:[c("pageWidth")] val pageWidth: Int,
    @field:[c("layerIndex")] override var layerIndex: Int,
    @field:[c("videoStart")] var videoStart: Long,
    @field:[c("videoEnd")] var videoEnd: Long
) : StyleItem {
    /**
     * Not a constructor property, so equals, hashCode and copy ignore it.
     */
    override var pageIndex = 0

    /**
     * Random per instance unless the parcel constructor, duplicate or SD replaces it.
     */
    override var uuid: UUID = UUID.randomUUID()

    override val isTouchable: Boolean = true

    /**
     * Substring test that is case-sensitive: "bg/clip.mp4" gives true, and "clip.MP4" gives false.
     */
    val isVideo: Boolean
        get() = path.contains(".mp4")

    /**
     * Read order must match writeToParcel exactly, or every later value shifts. A null path makes
     * the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong()
    ) {
        pageIndex = parcel.readInt()
        // Falls back to a new random id when the stored value is not a UUID.
        uuid = parcel.readSerializable() as? UUID ?: UUID.randomUUID()
    }

    /**
     * copy() would give pageIndex 0 and a new uuid, so both are carried over. The duplicate
     * therefore shares its uuid with the source.
     */
    fun duplicate(): StyleBackground {
        return copy().apply {
            pageIndex = this@StyleBackground.pageIndex
            uuid = this@StyleBackground.uuid
        }
    }

    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(color)
        dest.writeInt(textureId)
        dest.writeString(path)
        dest.writeInt(simpleStyleId)
        dest.writeInt(gradientId)
        dest.writeFloat(x1)
        dest.writeFloat(y1)
        dest.writeFloat(x2)
        dest.writeFloat(y2)
        dest.writeFloat(scale)
        dest.writeFloat(shaderScale)
        dest.writeFloat(shaderOffsetX)
        dest.writeFloat(shaderOffsetY)
        dest.writeInt(pageWidth)
        dest.writeInt(layerIndex)
        dest.writeLong(videoStart)
        dest.writeLong(videoEnd)
        dest.writeInt(pageIndex)
        // Written last so it matches the read that follows the constructor call.
        dest.writeSerializable(uuid)
    }

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<StyleBackground?> = object :
            Parcelable.Creator<StyleBackground?> {
            override fun createFromParcel(source: Parcel): StyleBackground {
                return StyleBackground(source)
            }

            override fun newArray(size: Int): Array<StyleBackground?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads key by key, so absent keys get defaults instead of Gson's zero values: white
         * color, textureId and gradientId -1, scale, shaderScale and layerIndex 1.
         */
        class SD : JsonDeserializer<StyleBackground?> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): StyleBackground {
                val jsonObject = json.asJsonObject
                // A missing or empty uuid yields a random one. A malformed non-empty string makes
                // UUID.fromString throw IllegalArgumentException.
                val uuid = if (jsonObject.has("uuid")) {
                    if (jsonObject.get("uuid").asString.isNotEmpty()) {
                        UUID.fromString(jsonObject.get("uuid").asString)
                    } else {
                        UUID.randomUUID()
                    }
                } else {
                    UUID.randomUUID()
                }
                val styleBackground = StyleBackground(
                    color = jsonObject.get("color")?.asInt ?: Color.WHITE,
                    textureId = jsonObject.get("textureId")?.asInt ?: -1,
                    path = jsonObject.get("path")?.asString ?: "",
                    simpleStyleId = jsonObject.get("simpleStyleId")?.asInt ?: 0,
                    gradientId = jsonObject.get("gradientId")?.asInt ?: -1,
                    x1 = jsonObject.get("x1")?.asFloat ?: 0f,
                    y1 = jsonObject.get("y1")?.asFloat ?: 0f,
                    x2 = jsonObject.get("x2")?.asFloat ?: 0f,
                    y2 = jsonObject.get("y2")?.asFloat ?: 0f,
                    scale = jsonObject.get("scale")?.asFloat ?: 1f,
                    shaderScale = jsonObject.get("shaderScale")?.asFloat ?: 1f,
                    shaderOffsetX = jsonObject.get("shaderOffsetX")?.asFloat ?: 0f,
                    shaderOffsetY = jsonObject.get("shaderOffsetY")?.asFloat ?: 0f,
                    pageWidth = jsonObject.get("pageWidth")?.asInt ?: 0,
                    layerIndex = jsonObject.get("layerIndex")?.asInt ?: 1,
                    videoStart = jsonObject.get("videoStart")?.asLong ?: 0L,
                    videoEnd = jsonObject.get("videoEnd")?.asLong ?: 0L
                )
                styleBackground.uuid = uuid
                return styleBackground
            }
        }
    }
}

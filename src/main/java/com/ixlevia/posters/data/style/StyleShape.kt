/*
 * StyleShape holds one shape placed on a poster page: a type code, two points, a rotation angle,
 * fill and border colors with their alphas, border width, corner radius, an optional animation,
 * layer and page indexes and a uuid. It moves through three paths. Android parcels use the
 * secondary constructor and writeToParcel, which must read and write the fields in the same order.
 * JSON uses the SD adapter, which skips zero values when writing and fills defaults when reading.
 * copy() duplicates the shape in memory. pageIndex and uuid sit outside the primary constructor,
 * so each path sets them separately after construction.
 */
package com.ixlevia.posters.data.style

import android.graphics.Color
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.posters.ui.animation.Animation
import com.google.gson.annotations.SerializedName as c
import java.lang.reflect.Type
import java.util.UUID

/**
 * Each property's JSON key matches the key SD reads and writes, except the property type, which
 * uses the key "shapeType".
 */
class StyleShape(

    @c("shapeType")
    val type: Int,

    @c("x1")
    var x1: Float = 0f,

    @c("y1")
    var y1: Float = 0f,

    @c("x2")
    var x2: Float = 0f,

    @c("y2")
    var y2: Float = 0f,

    @c("angle")
    var angle: Float = 0f,

    @c("shapeColor")
    var shapeColor: Int = Color.TRANSPARENT,

    @c("shapeAlpha")
    var shapeAlpha: Int = 255,

    @c("borderColor")
    var borderColor: Int = Color.BLACK,

    @c("borderAlpha")
    var borderAlpha: Int = 255,

    @c("borderSize")
    var borderSize: Float = 0f,

    @c("cornerRadius")
    var cornerRadius: Float = 0f,

    @c("animation")
    var animation: Animation? = null,

    @c("layerIndex")
    override var layerIndex: Int = 0

) : StyleItem, Parcelable {

    /**
     * pageIndex is not a constructor parameter, so it is left out of equals, hashCode and
     * toString. Each construction path has to assign it explicitly.
     */
    override var pageIndex: Int = 0

    /**
     * Each new instance gets a fresh random uuid unless a caller overwrites it; copy() and the
     * parcel constructor do overwrite it.
     */
    override var uuid: UUID = UUID.randomUUID()

    override val isTouchable: Boolean = true

    /**
     * Passes every constructor field to a new instance, then carries over pageIndex and uuid. The
     * animation reference is passed as is, not rebuilt.
     */
    fun copy(): StyleShape {
        val styleShape = StyleShape(
            type = type,
            x1 = x1,
            y1 = y1,
            x2 = x2,
            y2 = y2,
            angle = angle,
            shapeColor = shapeColor,
            shapeAlpha = shapeAlpha,
            borderColor = borderColor,
            borderAlpha = borderAlpha,
            borderSize = borderSize,
            cornerRadius = cornerRadius,
            animation = animation,
            layerIndex = layerIndex
        )

        styleShape.pageIndex = pageIndex
        // The copy keeps the original's uuid, so the two compare as the same item by uuid. A
        // caller that needs a distinct item must assign a new one.
        styleShape.uuid = uuid

        return styleShape
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go at the same position in
     * both methods, or every later value is read into the wrong field. On API 33 and higher the
     * typed readParcelable overload is used; below that the older one is used.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            parcel.readParcelable(Animation::class.java.classLoader, Animation::class.java)
        else
            parcel.readParcelable(Animation::class.java.classLoader),
        parcel.readInt()
    ) {
        // pageIndex and uuid are read after the primary constructor finishes, matching the last
        // two writes in writeToParcel.
        pageIndex = parcel.readInt()
        this.uuid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // If no UUID is read back, a new random one is generated rather than leaving the field
            // unset.
            parcel.readSerializable(UUID::class.java.classLoader, UUID::class.java) ?: UUID.randomUUID()
        else
            parcel.readSerializable() as? UUID ?: UUID.randomUUID()

    }

    /**
     * Writes the constructor fields in declaration order, then pageIndex, then uuid.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeFloat(x1)
        parcel.writeFloat(y1)
        parcel.writeFloat(x2)
        parcel.writeFloat(y2)
        parcel.writeFloat(angle)
        parcel.writeInt(shapeColor)
        parcel.writeInt(shapeAlpha)
        parcel.writeInt(borderColor)
        parcel.writeInt(borderAlpha)
        parcel.writeFloat(borderSize)
        parcel.writeFloat(cornerRadius)
        // A null animation is written as a null marker, so readParcelable gives null back.
        parcel.writeParcelable(animation, flags)
        parcel.writeInt(layerIndex)
        parcel.writeInt(pageIndex)
        parcel.writeSerializable(uuid)
    } 

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Floats are compared with compareTo, so NaN equals NaN while 0.0f and -0.0f differ, which
     * matches Float.hashCode. pageIndex and uuid are ignored, so identical shapes on different
     * pages are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleShape) return false

        if (type != other.type) return false
        if (x1.compareTo(other.x1) != 0) return false
        if (y1.compareTo(other.y1) != 0) return false
        if (x2.compareTo(other.x2) != 0) return false
        if (y2.compareTo(other.y2) != 0) return false
        if (angle.compareTo(other.angle) != 0) return false
        if (shapeColor != other.shapeColor) return false
        if (shapeAlpha != other.shapeAlpha) return false
        if (borderColor != other.borderColor) return false
        if (borderAlpha != other.borderAlpha) return false
        if (borderSize.compareTo(other.borderSize) != 0) return false
        if (cornerRadius.compareTo(other.cornerRadius) != 0) return false
        if (animation != other.animation) return false
        return layerIndex == other.layerIndex
    }

    /**
     * Folds the same fields that equals checks with the usual multiplier of 31, so equal shapes
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = type
        result = 31 * result + x1.hashCode()
        result = 31 * result + y1.hashCode()
        result = 31 * result + x2.hashCode()
        result = 31 * result + y2.hashCode()
        result = 31 * result + angle.hashCode()
        result = 31 * result + shapeColor
        result = 31 * result + shapeAlpha
        result = 31 * result + borderColor
        result = 31 * result + borderAlpha
        result = 31 * result + borderSize.hashCode()
        result = 31 * result + cornerRadius.hashCode()
        result = 31 * result + (animation?.hashCode() ?: 0)
        result = 31 * result + layerIndex
        return result
    }

    /**
     * Leaves out pageIndex and uuid, like equals.
     */
    override fun toString(): String {
        return "StyleShape(type=$type, x1=$x1, y1=$y1, x2=$x2, y2=$y2, angle=$angle, shapeColor=$shapeColor, shapeAlpha=$shapeAlpha, borderColor=$borderColor, borderAlpha=$borderAlpha, borderSize=$borderSize, cornerRadius=$cornerRadius, animation=$animation, layerIndex=$layerIndex)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StyleShape> = object : Parcelable.Creator<StyleShape> {
            override fun createFromParcel(parcel: Parcel): StyleShape {
                return StyleShape(parcel)
            }

            override fun newArray(size: Int): Array<StyleShape?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Gson adapter for both directions. On reading, a missing shapeColor or shapeAlpha becomes
         * 0 and a missing borderAlpha becomes 255.
         */
        class SD : JsonDeserializer<StyleShape>, JsonSerializer<StyleShape> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): StyleShape {
                val asJsonObject = json.asJsonObject
                // The animation is only deserialized when the key is present; otherwise it stays
                // null.
                val animation = if (asJsonObject.has("animation")) context.deserialize<Animation>(asJsonObject["animation"], Animation::class.java) else null
                return StyleShape(
                    type = asJsonObject["shapeType"]?.asInt ?: 0,
                    x1 = asJsonObject["x1"]?.asFloat ?: 0f,
                    y1 = asJsonObject["y1"]?.asFloat ?: 0f,
                    x2 = asJsonObject["x2"]?.asFloat ?: 0f,
                    y2 = asJsonObject["y2"]?.asFloat ?: 0f,
                    angle = asJsonObject["angle"]?.asFloat ?: 0f,
                    shapeColor = asJsonObject["shapeColor"]?.asInt ?: 0,
                    shapeAlpha = asJsonObject["shapeAlpha"]?.asInt ?: 0,
                    borderColor = asJsonObject["borderColor"]?.asInt ?: Color.BLACK,
                    borderAlpha = asJsonObject["borderAlpha"]?.asInt ?: 255,
                    borderSize = asJsonObject["borderSize"]?.asFloat ?: 0f,
                    cornerRadius = asJsonObject["cornerRadius"]?.asFloat ?: 0f,
                    animation = animation,
                    layerIndex = asJsonObject["layerIndex"]?.asInt ?: 0
                ).apply {
                    // uuid is never read from JSON, so every deserialized shape gets a new random
                    // uuid.
                    pageIndex = if (asJsonObject.has("pageIndex")) asJsonObject["pageIndex"].asInt else 0
                }
            }

            /**
             * Writes x1, y1, x2, y2, angle and layerIndex only when they are non-zero, and
             * deserialize restores any absent one as 0. For example, a shape with x1=0 and y1=12.5
             * writes only "y1":12.5, and x1 reads back as 0. Colors, alphas, border size and
             * corner radius are always written.
             */
            override fun serialize(src: StyleShape, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                return JsonObject().apply {
                    addProperty("shapeType", src.type)
                    if (src.x1 != .0f) {
                        addProperty("x1", src.x1)
                    }
                    if (src.y1 != .0f) {
                        addProperty("y1", src.y1)
                    }
                    if (src.x2 != .0f) {
                        addProperty("x2", src.x2)
                    }
                    if (src.y2 != .0f) {
                        addProperty("y2", src.y2)
                    }
                    if (src.angle != .0f) {
                        addProperty("angle", src.angle)
                    }
                    addProperty("shapeColor", src.shapeColor)
                    addProperty("shapeAlpha", src.shapeAlpha)
                    addProperty("borderColor", src.borderColor)
                    addProperty("borderAlpha", src.borderAlpha)
                    addProperty("borderSize", src.borderSize)
                    addProperty("cornerRadius", src.cornerRadius)
                    // A null animation is left out entirely, so reading it back yields null.
                    src.animation?.let { add("animation", context.serialize(it)) }
                    val layerIndex = src.layerIndex
                    if (layerIndex != 0) {
                        addProperty("layerIndex", layerIndex)
                    }
                    // pageIndex is always written, even when it is 0.
                    addProperty("pageIndex", src.pageIndex)
                }
            }

        }
    }

}

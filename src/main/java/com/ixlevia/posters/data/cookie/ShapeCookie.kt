/*
 * Describes a shape by its type, two points (x1,y1) and (x2,y2), rotation angle, fill and border
 * color and alpha, border size, corner radius, a UUID and an optional Animation, and carries it
 * across Android Parcels; the Parcel constructor must read fields in the same order writeToParcel
 * writes them.
 */
package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.photostudio.data.cookies.Copyable
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.ui.animation.Animation

import java.util.UUID

data class ShapeCookie(
    val type: ShapeType,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val angle: Float,
    val shapeColor: Int,
    val shapeAlpha: Int,
    val borderColor: Int,
    val borderAlpha: Int,
    val borderSize: Float,
    val cornerRadius: Float,
    var uuid: UUID,
    override var animation: Animation? = null
) : AnimatedStyle, Parcelable, Copyable {

    /**
     * Builds a new instance with the same values; the uuid and the animation are the same
     * references, so the copy keeps the original's identity and shares its Animation object.
     */
    override fun copy(): ShapeCookie {
        return ShapeCookie(type, x1, y1, x2, y2, angle, shapeColor, shapeAlpha, borderColor, borderAlpha,
            borderSize, cornerRadius, uuid, animation)
    }

    /**
     * Reads fields in writeToParcel's order; type and uuid come back through Java serialization
     * and are cast, and animation may be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readSerializable() as ShapeType,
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
        parcel.readSerializable() as UUID,
        parcel.readParcelable(Animation::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(type)
        dest.writeFloat(x1)
        dest.writeFloat(y1)
        dest.writeFloat(x2)
        dest.writeFloat(y2)
        dest.writeFloat(angle)
        dest.writeInt(shapeColor)
        dest.writeInt(shapeAlpha)
        dest.writeInt(borderColor)
        dest.writeInt(borderAlpha)
        dest.writeFloat(borderSize)
        dest.writeFloat(cornerRadius)
        dest.writeSerializable(uuid)
        // Written last because the constructor reads it last; a null animation is written as null
        // and read back as null.
        dest.writeParcelable(animation, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ShapeCookie> {
        override fun createFromParcel(parcel: Parcel): ShapeCookie = ShapeCookie(parcel)
        override fun newArray(size: Int): Array<ShapeCookie?> = arrayOfNulls(size)
    }
}

/*
 * Holds the settings of a watermark: an id, a logo string, text alpha and colour, page size, text,
 * scale, an identifier and an optional animation. The constructor taking a Parcel reads the values
 * back in the order writeToParcel writes them. Equality, hashing and toString use only id, logo,
 * text alpha, text colour, text and scale; equality and hashing also use the animation.
 */
package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import java.util.UUID

data class WatermarkCookie(
        val id: Int,
        val logo: String,
        val textAlpha: Int,
        val textColor: Int,
        val pageWidth: Int,
        val pageHeight: Int,
        val text: String,
        val scale: Float,
        val uuid: UUID,
        override var animation: Animation? = null
) : KParcelable, AnimatedStyle {
    /**
     * Field order here must match writeToParcel exactly. The !! on both strings throws if a null
     * was stored in their place.
     */
    constructor(p: Parcel) : this (
            p.readInt(),
            p.readString()!!,
            p.readInt(),
            p.readInt(),
            p.readInt(),
            p.readInt(),
            p.readString()!!,
            p.readFloat(),
            p.readSerializable() as UUID,
            p.readParcelable(Animation::class.java.classLoader)
    )

    /**
     * Content flags come from ParcelableUtils instead of a fixed 0.
     */
    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so null or any other type is unequal.
        if (other == null || other.javaClass != javaClass) return false

        other as WatermarkCookie

        if (id != other.id) return false
        if (logo != other.logo) return false
        if (textAlpha != other.textAlpha) return false
        if (textColor != other.textColor) return false
        if (text != other.text) return false
        if (scale != other.scale) return false
        if (animation != other.animation) return false

        return true
    }

    /**
     * Hashes the same fields that equals compares, so two watermarks that differ only in page
     * size, uuid or other ignored fields still hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + logo.hashCode()
        result = 31 * result + textAlpha
        result = 31 * result + textColor
        result = 31 * result + text.hashCode()
        result = 31 * result + scale.hashCode()
        result = 31 * result + (animation?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return StringBuffer()
                .append("[")
                .append(" id: $id")
                .append(" logo: $logo")
                .append(" text alpha: $textAlpha")
                .append(" text color: $textColor")
                .append(" text: $text")
                .append(" scale: $scale")
                .append(" ]")
                .toString()
    }

    /**
     * Page width, height and uuid are written even though equality ignores them, so they survive a
     * round trip through a Parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(id)
            writeString(logo)
            writeInt(textAlpha)
            writeInt(textColor)
            writeInt(pageWidth)
            writeInt(pageHeight)
            writeString(text)
            writeFloat(scale)
            writeSerializable(uuid)
            writeParcelable(animation, flags)
        }
    }

    companion object {
        @JvmField
        var CREATOR : Parcelable.Creator<WatermarkCookie> = object : Parcelable.Creator<WatermarkCookie> {
            override fun createFromParcel(source: Parcel) = WatermarkCookie(source)
            override fun newArray(size: Int) = arrayOfNulls<WatermarkCookie>(size)
        }
    }
}

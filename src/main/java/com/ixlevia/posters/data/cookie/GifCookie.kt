/*
 * Describes a placed animated item: a path and a uri, a rectangle, an angle, a duration with a
 * multiplier, a UUID, an optional Animation and a withLastOffset flag. It satisfies AnimatedStyle
 * by overriding animation. The Parcel constructor reads fields in the order writeToParcel writes
 * them. Custom equality ignores duration, uuid and withLastOffset.
 */
package com.ixlevia.posters.data.cookie

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import java.util.UUID

data class GifCookie(
    var path: String = "",
    var uri: String = "",
    var rect: RectF,
    var angle: Float,
    val duration: Int,
    val durationMultiplier: Float = 1f,
    var uuid: UUID,
    override var animation: Animation? = null,
    var withLastOffset: Boolean = false
) : KParcelable, AnimatedStyle {

    /**
     * The animation may come back null; withLastOffset is true only when the stored int is 1.
     */
    constructor(p: Parcel) : this(
        p.readString()!!,
        p.readString()!!,
        p.readParcelable(RectF::class.java.classLoader)!!,
        p.readFloat(),
        p.readInt(),
        p.readFloat(),
        p.readSerializable() as UUID,
        p.readParcelable(Animation::class.java.classLoader),
        p.readInt() == 1)

    /**
     * Two items that differ only in duration, UUID or withLastOffset compare equal, so a copy
     * given a new UUID still equals its source.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as GifCookie

        if (path != other.path) return false
        if (uri != other.uri) return false
        if (rect != other.rect) return false
        if (angle != other.angle) return false
        if (durationMultiplier != other.durationMultiplier) return false
        if (animation != other.animation) return false

        return true
    }

    /**
     * Hashes the same six fields equals compares, with a null animation contributing 0.
     */
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + uri.hashCode()
        result = 31 * result + rect.hashCode()
        result = 31 * result + angle.hashCode()
        result = 31 * result + durationMultiplier.hashCode()
        result = 31 * result + (animation?.hashCode() ?: 0)
        return result
    }

    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    /**
     * The order must match the Parcel constructor field for field.
     */
    override fun writeToParcel(p: Parcel, flags: Int) = p.run {
        writeString(path)
        writeString(uri)
        writeParcelable(rect, flags)
        writeFloat(angle)
        writeInt(duration)
        writeFloat(durationMultiplier)
        writeSerializable(uuid)
        writeParcelable(animation, flags)
        // The Boolean is encoded as 1 or 0, which the Parcel constructor decodes.
        writeInt(if (withLastOffset) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GifCookie> = object: Parcelable.Creator<GifCookie> {
            override fun createFromParcel(source: Parcel) = GifCookie(source)
            override fun newArray(size: Int) = arrayOfNulls<GifCookie>(size)
        }
    }
}

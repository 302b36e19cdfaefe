/*
 * Pairs a colour and alpha with a layer index and a UUID, and can be passed through a Parcel in
 * that field order. Equality and hashing are narrowed to colour and alpha, so cookies on different
 * layers or with different UUIDs compare equal, while copy still carries all four values.
 */
package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import java.util.UUID

data class ColorCookie(var color: Int, var alpha: Int, var layerIndex: Int, var uuid: UUID) : KParcelable {

    constructor(src: Parcel) : this(src.readInt(), src.readInt(), src.readInt(), src.readSerializable() as UUID)

    /**
     * Ignores layerIndex and uuid, replacing the data-class equals that would compare all four
     * properties.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as ColorCookie

        if (color != other.color) return false
        if (alpha != other.alpha) return false

        return true
    }

    /**
     * Uses only the fields equals checks; for example, color 1 and alpha 2 give 31 * 1 + 2 = 33.
     */
    override fun hashCode(): Int {
        var result = color
        result = 31 * result + alpha
        return result
    }

    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeInt(color)
        writeInt(alpha)
        writeInt(layerIndex)
        // The UUID is written with Java serialization and cast back to UUID on read.
        writeSerializable(uuid)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorCookie> = object: Parcelable.Creator<ColorCookie> {
            override fun createFromParcel(source: Parcel) = ColorCookie(source)
            override fun newArray(size: Int) = arrayOfNulls<ColorCookie>(size)
        }
    }
}

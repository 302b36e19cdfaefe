/*
 * Bundles a fill colour, texture and style ids, a path, a source rectangle, shader scale and
 * offsets, two ratios and a video start/end range into one value that can be written to and
 * rebuilt from an Android Parcel. The Parcel constructor and writeToParcel must list the fields in
 * the same order, and CREATOR connects that constructor to the Parcelable framework. As a data
 * class it gets equals, hashCode and copy over all fifteen properties.
 */
package com.ixlevia.posters.data.cookie

import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import com.ixlevia.posters.utils.readBool
import com.ixlevia.posters.utils.writeBool

data class BackgroundCookie(
    var color: Int,
    var textureId: Int,
    var path: String,
    var simpleStyleId: Int,
    var gradientId: Int,
    var srcRectF: RectF,
    var scale: Float,
    var shaderScale: Float,
    var shaderOffsetX: Float,
    var shaderOffsetY: Float,
    var ratio: Float,
    var photoSideRatio: Float,
    var isVideo: Boolean,
    var videoStart: Long,
    var videoEnd: Long
) : KParcelable, StyleBase {

    /**
     * Reads the fields in the exact order writeToParcel writes them, so reordering either side
     * shifts every later value; the !! calls throw if the parcel holds null for the path or
     * rectangle.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(Rect::class.java.classLoader)!!,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readBool(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeInt(color)
        writeInt(textureId)
        writeString(path)
        writeInt(simpleStyleId)
        writeInt(gradientId)
        writeParcelable(srcRectF, flags)
        writeFloat(scale)
        writeFloat(shaderScale)
        writeFloat(shaderOffsetX)
        writeFloat(shaderOffsetY)
        writeFloat(ratio)
        writeFloat(photoSideRatio)
        // Stored through the writeBool helper, so it must be read back with the matching readBool.
        writeBool(isVideo)
        writeLong(videoStart)
        writeLong(videoEnd)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BackgroundCookie> = object: Parcelable.Creator<BackgroundCookie> {
            override fun createFromParcel(source: Parcel) = BackgroundCookie(source)

            override fun newArray(size: Int) = arrayOfNulls<BackgroundCookie>(size)
        }
    }
}

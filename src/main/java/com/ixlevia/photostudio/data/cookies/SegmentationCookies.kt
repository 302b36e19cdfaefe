/*
 * Holds a photo rectangle together with the position, scale and rotation of a top layer, and
 * passes them on as a Parcel or through Java serialization. The rectangle writes itself into the
 * Parcel first and the five floats follow it. createFromParcel has to consume the data in exactly
 * that order, so any field added to one side must be added at the same place on the other.
 */
package com.ixlevia.photostudio.data.cookies

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.utils.SerializableRectF
import java.io.Serializable

data class SegmentationCookies(
    val relativePhotoRect: SerializableRectF,
    val relativeTopLayerLeft: Float,
    val relativeTopLayerTop: Float,
    val relativeTopLayerScaleX: Float,
    val relativeTopLayerScaleY: Float,
    val topLayerRotation: Float
) : Serializable, Parcelable, Copyable {
    /**
     * Every argument repeats the current value, so the result equals this instance but is a
     * separate object.
     */
    override fun copy(): SegmentationCookies = copy(
        relativePhotoRect = relativePhotoRect,
        relativeTopLayerLeft = relativeTopLayerLeft,
        relativeTopLayerTop = relativeTopLayerTop,
        relativeTopLayerScaleX = relativeTopLayerScaleX,
        relativeTopLayerScaleY = relativeTopLayerScaleY,
        topLayerRotation = topLayerRotation
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The rectangle's own writer runs first, so its bytes come before the five floats.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        relativePhotoRect.writeToParcel(dest, flags)
        writeFloat(relativeTopLayerLeft)
        writeFloat(relativeTopLayerTop)
        writeFloat(relativeTopLayerScaleX)
        writeFloat(relativeTopLayerScaleY)
        writeFloat(topLayerRotation)
    }

    companion object CREATOR : Parcelable.Creator<SegmentationCookies> {
        /**
         * The rectangle's CREATOR reads its own fields first, which leaves the parcel positioned
         * on the first float.
         */
        override fun createFromParcel(parcel: Parcel): SegmentationCookies = with(parcel) {
            SegmentationCookies(
                relativePhotoRect = SerializableRectF.CREATOR.createFromParcel(parcel),
                relativeTopLayerLeft = readFloat(),
                relativeTopLayerTop = readFloat(),
                relativeTopLayerScaleX = readFloat(),
                relativeTopLayerScaleY = readFloat(),
                topLayerRotation = readFloat(),
            )
        }

        override fun newArray(size: Int): Array<SegmentationCookies?> {
            return arrayOfNulls(size)
        }
    }

}

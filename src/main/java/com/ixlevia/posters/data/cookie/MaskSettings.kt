/*
 * Holds a mask's width, height and X/Y offset as floats that all default to 0, and carries them
 * through Android Parcels and Java serialization.
 */
package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class MaskSettings(
    val maskWidth: Float = 0f,
    val maskHeight: Float = 0f,
    val maskOffsetX: Float = 0f,
    val maskOffsetY: Float = 0f
) : Parcelable, Serializable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(maskWidth)
        dest.writeFloat(maskHeight)
        dest.writeFloat(maskOffsetX)
        dest.writeFloat(maskOffsetY)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MaskSettings> {
        /**
         * Reads the four floats in the order writeToParcel writes them (width, height, offsetX,
         * offsetY), so changing one order without the other silently swaps fields.
         */
        override fun createFromParcel(parcel: Parcel): MaskSettings = MaskSettings(
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat()
        )
        override fun newArray(size: Int): Array<MaskSettings?> = arrayOfNulls(size)
    }
}

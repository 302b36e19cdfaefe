/*
 * Holds a position, pivot, scale and rotation. Gson accepts either the full key names or
 * single-letter alternates when reading them. The class travels through an Android Parcel as six
 * floats in one fixed order, and it also implements java.io.Serializable.
 */
package com.ixlevia.photostudio.data.cookie

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * NB: Removing and adding fields to this class may affect [equality][equals].
 */
data class GroupTransform(
    @SerializedName(value = "x", alternate = ["a"]) var x: Float = 0f,
    @SerializedName(value = "y", alternate = ["b"]) var y: Float = 0f,
    @SerializedName(value = "pivotX", alternate = ["c"]) var pivotX: Float = 0f,
    @SerializedName(value = "pivotY", alternate = ["d"]) var pivotY: Float = 0f,
    @SerializedName(value = "scale", alternate = ["e"]) var scale: Float = 1f,
    @SerializedName(value = "rotation", alternate = ["f"]) var rotation: Float = 0f
) : Parcelable, Serializable {

    // Position relative to the given bounds' origin and pivot, both divided by the bounds' size
    fun normalize(width: Int, height: Int, left: Int, top: Int): GroupTransform {
        // For example, x=150, left=50 and width=200 give 0.5. Scale and rotation are copied
        // unchanged. A zero width or height gives Infinity or NaN rather than an exception.
        return GroupTransform(
            (x - left) / width.toFloat(),
            (y - top) / height.toFloat(),
            pivotX / width.toFloat(),
            pivotY / height.toFloat(),
            scale,
            rotation
        )
    }

    /**
     * Reads must follow the exact order writeToParcel uses: x, y, pivotX, pivotY, scale, rotation.
     */
    constructor(parcel: Parcel) : this(
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat()
    )

    override fun describeContents() = 0

    /**
     * Changing this order requires the same change in the Parcel constructor, or the fields will
     * be read back swapped.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(pivotX)
        parcel.writeFloat(pivotY)
        parcel.writeFloat(scale)
        parcel.writeFloat(rotation)
    }

    companion object CREATOR : Parcelable.Creator<GroupTransform> {
        override fun createFromParcel(parcel: Parcel): GroupTransform {
            return GroupTransform(parcel)
        }

        /**
         * The returned array is filled with nulls, and the platform fills its slots.
         */
        override fun newArray(size: Int): Array<GroupTransform?> {
            return arrayOfNulls(size)
        }
    }
}

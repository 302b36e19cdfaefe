/*
 * Holds the settings of one image-to-image request plus the saved result, and passes them on
 * either as a Parcel or through Java serialization. writeToParcel and the Parcel constructor must
 * handle the seven fields in the same order, and CREATOR sends Parcel input to that constructor.
 */
package com.ixlevia.photostudio.data.cookies

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.PhotoPath
import java.io.Serializable

data class Image2ImageCookie(
    val textPrompt: String,
    val imageStrength: Float,
    val styleHash: String,
    val seed: String,
    var savedImage: PhotoPath?,
    var width: Int,
    var height: Int
) : Parcelable, Serializable, Copyable {
    /**
     * Builds a shallow data-class copy, so the copy's var fields can be reassigned without
     * affecting this instance.
     */
    override fun copy(): Copyable =
        copy(textPrompt, imageStrength, styleHash, seed, savedImage, width, height)

    /**
     * A null string falls back to empty, except seed, which falls back to "-1".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readFloat(),
        parcel.readString() ?: "",
        parcel.readString() ?: "-1",
        parcel.readSerializable() as PhotoPath?,
        parcel.readInt(),
        parcel.readInt(),
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(textPrompt)
        dest.writeFloat(imageStrength)
        dest.writeString(styleHash)
        dest.writeString(seed)
        dest.writeSerializable(savedImage)
        dest.writeInt(width)
        dest.writeInt(height)
    }

    companion object CREATOR : Parcelable.Creator<Image2ImageCookie> {
        override fun createFromParcel(parcel: Parcel): Image2ImageCookie = Image2ImageCookie(parcel)

        override fun newArray(size: Int): Array<Image2ImageCookie?> = arrayOfNulls(size)
    }

}

/*
 * Holds a text entry and a selection flag that Gson maps by the given keys. It goes into a Parcel
 * as a string followed by one byte.
 */
package com.ixlevia.posters.utils

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName as SerializedKey

data class TextCell(
    @SerializedKey("text") var text: String,
    @SerializedKey("isSelected") var isSelected: Boolean = false
) : Parcelable {
    /**
     * Reads in the same order as the write; a null string becomes empty, and only byte 1 means
     * selected.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readByte() == 1.toByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TextCell> {
        override fun createFromParcel(parcel: Parcel): TextCell = TextCell(parcel)
        override fun newArray(size: Int): Array<TextCell?> = arrayOfNulls(size)
    }
}

/*
 * A menu entry made of an id, a drawable resource and a string resource, parcelled as three ints;
 * the data class supplies equals and hashCode.
 */
package com.ixlevia.photostudio.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class PopupMenuItem(
    val id: Int,
    @DrawableRes val drawableRes: Int,
    @StringRes val textRes: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(drawableRes)
        parcel.writeInt(textRes)
    }

    /**
     * Naming the companion CREATOR makes it the static CREATOR field that Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<PopupMenuItem> {
        override fun createFromParcel(parcel: Parcel): PopupMenuItem {
            // Arguments are evaluated left to right, so the reads follow the order of
            // writeToParcel: id, drawableRes, textRes.
            return PopupMenuItem(parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<PopupMenuItem?> {
            return arrayOfNulls(size)
        }
    }
}

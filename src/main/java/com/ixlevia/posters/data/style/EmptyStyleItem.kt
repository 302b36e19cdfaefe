/*
 * A StyleItem that cannot be touched, sitting on layer 1 with a random UUID per instance. Only
 * pageIndex goes into the parcel, so an unparceled copy gets a new UUID and a layerIndex of 1 even
 * if the source had changed them.
 */
package com.ixlevia.posters.data.style

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.utils.ParcelableUtils
import java.util.UUID

class EmptyStyleItem(override val pageIndex: Int) : StyleItem {
    override val isTouchable: Boolean = false
    override var layerIndex = 1
    override var uuid: UUID = UUID.randomUUID()

    constructor(parcel: Parcel) : this(parcel.readInt())

    override fun describeContents(): Int {
        return ParcelableUtils.getContentsFlags(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pageIndex)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyStyleItem> = object : Parcelable.Creator<EmptyStyleItem> {
            override fun createFromParcel(parcel: Parcel): EmptyStyleItem {
                return EmptyStyleItem(parcel)
            }

            override fun newArray(size: Int): Array<EmptyStyleItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

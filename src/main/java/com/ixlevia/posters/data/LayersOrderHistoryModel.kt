/*
 * Records one layer reordering, clone, delete or select step with its old position and an optional
 * new position, and makes it Parcelable. The nullable position is written as a flag int followed
 * by the value, and the creator must read the fields in that same order.
 */
package com.ixlevia.posters.data

import android.os.Parcel
import android.os.Parcelable

data class LayersOrderHistoryModel(
    val type: HistoryType,
    val oldPosition: Int,
    val newPosition: Int? = null
) : Parcelable {

    enum class HistoryType {
        POSITION,
        CLONE,
        DELETE,
        SElECT
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(type.name)
            writeInt(oldPosition)
            if (newPosition == null) {
                // A flag of 0 marks a null newPosition, and 1 means an int value follows.
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(newPosition)
            }
        }
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<LayersOrderHistoryModel> = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<LayersOrderHistoryModel> {
        override fun createFromParcel(parcel: Parcel): LayersOrderHistoryModel = LayersOrderHistoryModel(
            type = HistoryType.valueOf(parcel.readString()!!),
            oldPosition = parcel.readInt(),
            newPosition = parcel.readInt().takeIf { it != 0 }?.let { when (it != 0) { true -> parcel.readInt() else -> null }} ?: null
        )

        override fun newArray(size: Int): Array<LayersOrderHistoryModel?> = arrayOfNulls(size)
    }
}

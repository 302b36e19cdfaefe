/*
 * Adds one boolean to a parcelled layer state, written after LayerState's own fields as an int: 1
 * for true, 0 for false.
 */
package com.ixlevia.posters.utils

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.history.BaseStyleHistoryItem

/**
 * Snapshot of one text layer: the layer state plus the text layer's reversed flag (textData).
 */
class LayerTextState(styleItem: StyleItem, historyItem: BaseStyleHistoryItem?, isSelected: Boolean, val textData: Boolean) :
    LayerState(styleItem, historyItem, isSelected) {

    /**
     * Reads the int at the position where writeToParcel put it, after the base fields.
     */
    private constructor(state: LayerState, parcel: Parcel) : this(state.styleItem, state.historyItem, state.isSelected, parcel.readInt() != 0)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (textData) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LayerTextState> = object : Parcelable.Creator<LayerTextState> {
            // LayerState(source) is evaluated first and reads the base fields, leaving the parcel
            // positioned at textData.
            override fun createFromParcel(source: Parcel) = LayerTextState(LayerState(source), source)

            override fun newArray(size: Int) = arrayOfNulls<LayerTextState>(size)
        }
    }
}

/*
 * Holds a style item, an optional history item and a selection flag, and moves them through a
 * Parcel in the same fixed order both ways.
 */
package com.ixlevia.posters.utils

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.history.BaseStyleHistoryItem

open class LayerState(val styleItem: StyleItem, val historyItem: BaseStyleHistoryItem?, val isSelected: Boolean) : KParcelable {

    /**
     * Reads fields in write order; the style item must be present, while the history item may be
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<StyleItem>(StyleItem::class.java.classLoader)!!,
        parcel.readParcelable<BaseStyleHistoryItem>(BaseStyleHistoryItem::class.java.classLoader),
        parcel.readBool()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(styleItem, flags)
        dest.writeParcelable(historyItem, flags)
        dest.writeBool(isSelected)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcel needs in order to
         * find it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LayerState> = object : Parcelable.Creator<LayerState> {
            override fun createFromParcel(source: Parcel) = LayerState(source)

            override fun newArray(size: Int) = arrayOfNulls<LayerState>(size)
        }
    }
}

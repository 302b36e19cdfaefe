/*
 * Records a history event tied to one style page, adding an id, the page and an index to the event
 * and style item kept by BaseStyleHistoryItem; the primary constructor passes false as the base's
 * third argument. The base class parcels its part first, then id, page and index follow, and the
 * Parcel constructor reads them back in the same order.
 */
package com.ixlevia.posters.data.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BaseStyleHistoryItem

class PageHistoryItem : BaseStyleHistoryItem {
    val id: Long
    val page: StylePage
    val index: Int

    constructor(event: String, id: Long, styleItem: StyleItem, page: StylePage, index: Int) :
        super(event, styleItem, false) {
        this.id = id
        this.page = page
        this.index = index
    }

    constructor(parcel: Parcel) : super(parcel) {
        id = parcel.readLong()
        // The !! makes a null page read from the parcel throw here.
        page = parcel.readParcelable(StylePage::class.java.classLoader)!!
        index = parcel.readInt()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PageHistoryItem

        // Equality and hashCode look only at the page and the base fields, so entries that differ
        // just in id or index compare equal.
        if (page != other.page) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + page.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeLong(id)
        parcel.writeParcelable(page, flags)
        parcel.writeInt(index)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<PageHistoryItem> = object : Parcelable.Creator<PageHistoryItem> {
            override fun createFromParcel(parcel: Parcel): PageHistoryItem {
                return PageHistoryItem(parcel)
            }

            override fun newArray(size: Int): Array<PageHistoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

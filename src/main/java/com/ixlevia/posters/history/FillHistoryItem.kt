package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.style.StyleItem

/**
 * History entry that carries a FillCookie in addition to the inherited style fields.
 */
class FillHistoryItem : BaseStyleHistoryItem {

    val cookie: FillCookie

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean, cookie: FillCookie) : super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    /**
     * super(parcel) consumes event, style item and selection; the cookie comes last because
     * writeToParcel appends it after them.
     */
    constructor(parcel: Parcel) : super(parcel) {
        cookie = parcel.readParcelable<FillCookie>(FillCookie::class.java.classLoader)!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FillHistoryItem
        if (cookie != other.cookie) return false
        // The cookie is compared first; event and style item are then checked by the superclass.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + cookie.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<FillHistoryItem> = object : Parcelable.Creator<FillHistoryItem> {
            override fun createFromParcel(parcel: Parcel): FillHistoryItem {
                return FillHistoryItem(parcel)
            }

            override fun newArray(size: Int): Array<FillHistoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.style.StyleItem

/**
 * History entry that carries a background cookie on top of the event, style item and selection
 * flag kept by BaseStyleHistoryItem.
 */
class BackgroundHistoryItem : BaseStyleHistoryItem {

    val cookie: BackgroundCookie

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean, cookie: BackgroundCookie) : super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    /**
     * super(parcel) reads event, style item and selection first, so the cookie must be read last,
     * matching the order writeToParcel uses.
     */
    constructor(parcel: Parcel) : super(parcel) {
        cookie = parcel.readParcelable<BackgroundCookie>(FillCookie::class.java.classLoader)!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BackgroundHistoryItem
        if (cookie != other.cookie) return false
        // Equal only when the cookie matches and the superclass also finds event and style item
        // equal.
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
        var CREATOR: Parcelable.Creator<BackgroundHistoryItem> = object : Parcelable.Creator<BackgroundHistoryItem> {
            override fun createFromParcel(parcel: Parcel): BackgroundHistoryItem {
                return BackgroundHistoryItem(parcel)
            }

            override fun newArray(size: Int): Array<BackgroundHistoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

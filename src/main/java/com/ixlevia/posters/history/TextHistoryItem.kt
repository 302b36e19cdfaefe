/*
 * Keeps one history entry that pairs the base style fields with a text cookie, and supports
 * comparing, hashing and parceling it. The base class writes and reads its fields first, and the
 * cookie follows, so both directions must keep that order.
 */
package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.style.StyleItem

class TextHistoryItem : BaseStyleHistoryItem {
    val cookie: BaseTextCookie

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean, cookie: BaseTextCookie) :
            super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes, so an object of any other class, even one with an equal cookie,
        // is never equal.
        if (other?.javaClass != javaClass) return false

        other as TextHistoryItem

        if (cookie != other.cookie) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Combines the base hash and the cookie hash with 31, the same fields that equals checks.
        result = 31 * result + cookie.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The cookie is read through the BaseTextCookie class loader, and the !! throws if the
        // parcel carried null.
        cookie = parcel.readParcelable<BaseTextCookie>(
            BaseTextCookie::class.java.classLoader
        )!!
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<TextHistoryItem> =
            object : Parcelable.Creator<TextHistoryItem> {
                override fun createFromParcel(source: Parcel): TextHistoryItem {
                    return TextHistoryItem(source)
                }

                override fun newArray(size: Int): Array<TextHistoryItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

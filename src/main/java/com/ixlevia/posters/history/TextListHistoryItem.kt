/*
 * Keeps one history entry that pairs the base style fields with a text-list cookie, and supports
 * comparing, hashing and parceling it. The cookie is written after the base fields, and the parcel
 * constructor reads it after super(parcel) has used up those fields, so the two stay in step.
 */
package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.style.StyleItem

class TextListHistoryItem : BaseStyleHistoryItem {
    val cookie: TextListCookie

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean, cookie: TextListCookie) :
            super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because javaClass must match exactly, entries of other types with the same cookie
        // compare unequal.
        if (other?.javaClass != javaClass) return false

        other as TextListHistoryItem

        if (cookie != other.cookie) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // The cookie hash is folded in with 31, matching the fields that equals compares.
        result = 31 * result + cookie.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // If the parcel held null for the cookie, the non-null assertion throws here.
        cookie = parcel.readParcelable<TextListCookie>(
            TextListCookie::class.java.classLoader
        )!!
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<TextListHistoryItem> =
            object : Parcelable.Creator<TextListHistoryItem> {
                override fun createFromParcel(source: Parcel): TextListHistoryItem {
                    return TextListHistoryItem(source)
                }

                override fun newArray(size: Int): Array<TextListHistoryItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

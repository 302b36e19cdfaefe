/*
 * Keeps one history entry that pairs the base style fields with a photo cookie, and supports
 * comparing, hashing and parceling it. Writing sends the base fields first and then the cookie,
 * and the parcel constructor reads them back in that same order.
 */
package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.StyleItem

class PhotoHistoryItem : BaseStyleHistoryItem {
    val cookie: PhotoCookie

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean, cookie: PhotoCookie) :
            super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The check compares exact runtime classes, so an object of any other class never equals
        // this one, even if its cookie is equal.
        if (other?.javaClass != javaClass) return false

        other as PhotoHistoryItem

        if (cookie != other.cookie) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Mixes the cookie into the base hash with the multiplier 31, which covers the same fields
        // that equals compares.
        result = 31 * result + cookie.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The non-null assertion makes reading throw when the parcel holds null in the cookie
        // slot.
        cookie = parcel.readParcelable<PhotoCookie>(
            PhotoCookie::class.java.classLoader
        )!!
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<PhotoHistoryItem> =
            object : Parcelable.Creator<PhotoHistoryItem> {
                override fun createFromParcel(source: Parcel): PhotoHistoryItem {
                    return PhotoHistoryItem(source)
                }

                override fun newArray(size: Int): Array<PhotoHistoryItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

/*
 * Keeps one history entry that pairs the base style fields with a shape cookie, and supports
 * comparing, hashing and parceling it. The cookie is written after the base fields and read back
 * in the same order, so writeToParcel and the parcel constructor must change together.
 */
package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.style.StyleItem

class ShapeHistoryItem : BaseStyleHistoryItem {
    val cookie: ShapeCookie

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean, cookie: ShapeCookie) :
            super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Matching on javaClass means another history item type with an equal cookie still
        // compares unequal.
        if (other?.javaClass != javaClass) return false

        other as ShapeHistoryItem

        if (cookie != other.cookie) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Adds the cookie to the base hash with the factor 31, which keeps the hash in step with
        // equals.
        result = 31 * result + cookie.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The !! turns a null cookie in the parcel into an exception at read time.
        cookie = parcel.readParcelable<ShapeCookie>(
            ShapeCookie::class.java.classLoader
        )!!
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<ShapeHistoryItem> =
            object : Parcelable.Creator<ShapeHistoryItem> {
                override fun createFromParcel(source: Parcel): ShapeHistoryItem {
                    return ShapeHistoryItem(source)
                }

                override fun newArray(size: Int): Array<ShapeHistoryItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

/*
 * Keeps one history entry that pairs the base style fields with a watermark cookie, and supports
 * comparing, hashing and parceling it. Serialization writes the base fields and then the cookie,
 * and the parcel constructor reads them back in that order after super(parcel).
 */
package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.StyleItem

class WatermarkHistoryItem : BaseStyleHistoryItem {
    val cookie: WatermarkCookie

    constructor(
        event: String,
        styleItem: StyleItem,
        isSelected: Boolean,
        cookie: WatermarkCookie
    ) :
            super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only an object of exactly this class can be equal, so a subclass or a sibling history
        // type never matches.
        if (other?.javaClass != javaClass) return false

        other as WatermarkHistoryItem

        if (cookie != other.cookie) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Extends the base hash by 31 and adds the cookie hash, covering the same fields as
        // equals.
        result = 31 * result + cookie.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The class loader passed for reading is GifCookie's, and readParcelable uses it to find
        // the cookie's class. The !! throws when the stored cookie is null.
        cookie = parcel.readParcelable<WatermarkCookie>(
            GifCookie::class.java.classLoader
        )!!
    }

    companion object {
        /**
         * CREATOR is exposed as a static field through JvmField, which is where Android's
         * Parcelable machinery looks for it.
         */
        @JvmField
        var CREATOR: Parcelable.Creator<WatermarkHistoryItem> =
            object : Parcelable.Creator<WatermarkHistoryItem> {
                override fun createFromParcel(source: Parcel): WatermarkHistoryItem {
                    return WatermarkHistoryItem(source)
                }

                override fun newArray(size: Int): Array<WatermarkHistoryItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

/*
 * History entry that pairs BaseHistoryItem's event and selection flag with an SvgCookies and takes
 * its uuid from that cookie. Equality and hash combine the base state with the cookie. Parcelling
 * writes the base fields and then the cookie.
 */
package com.ixlevia.photostudio.utils.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.posters.history.BaseHistoryItem
import java.util.UUID

class ElementHistoryItem : BaseHistoryItem {

    val cookie: SvgCookies

    constructor(event: String, isSelected: Boolean, cookie: SvgCookies) : super(event, isSelected) {
        this.cookie = cookie
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Reads the cookie after super(parcel) has read the base fields, matching the order used
        // by writeToParcel. A null cookie in the parcel throws.
        cookie = parcel.readParcelable<Parcelable>(SvgCookies::class.java.classLoader)!! as SvgCookies
    }

    override val uuid: UUID
        get() = cookie.uniqueId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || ElementHistoryItem::class.java != other.javaClass) return false
        val that = other as ElementHistoryItem
        if (cookie != that.cookie) return false
        return if (!super.equals(other)) false else true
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
        var CREATOR: Parcelable.Creator<ElementHistoryItem> = object : Parcelable.Creator<ElementHistoryItem> {
            override fun createFromParcel(source: Parcel): ElementHistoryItem {
                return ElementHistoryItem(source)
            }

            override fun newArray(size: Int): Array<ElementHistoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

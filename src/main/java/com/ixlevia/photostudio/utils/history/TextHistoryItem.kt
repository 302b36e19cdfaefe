/*
 * History entry that carries a TextCookie beside BaseHistoryItem's event and selection flag. The
 * uuid comes from the cookie, and equality and hash combine the base state with the cookie.
 * Parcelling writes the base fields, then the cookie.
 */
package com.ixlevia.photostudio.utils.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.utils.readBool as readParcelBoolean
import java.util.UUID

class TextHistoryItem : BaseHistoryItem {
    /**
     * Only the constructors set this, because the setter is private.
     */
    var cookie: TextCookie
        private set

    constructor(event: String, isSelected: Boolean, cookie: TextCookie) : super(event, isSelected) {
        this.cookie = cookie
    }

    // The alias keeps the project's helper from being shadowed by Parcel's own readBoolean()
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelBoolean(),
        parcel.readParcelable<Parcelable>(TextCookie::class.java.classLoader)!! as TextCookie
    )

    override val uuid: UUID
        get() = cookie.uniqueId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || TextHistoryItem::class.java != other.javaClass) return false
        if (!super.equals(other)) return false
        val that = other as TextHistoryItem
        if (cookie != that.cookie) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + cookie.hashCode()
        return result
    }

    /**
     * The Parcel constructor reads a string and a boolean before the cookie. It therefore depends
     * on super.writeToParcel writing exactly those two fields first, in that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextHistoryItem?> = object : Parcelable.Creator<TextHistoryItem?> {
            override fun createFromParcel(source: Parcel): TextHistoryItem {
                return TextHistoryItem(source)
            }

            override fun newArray(size: Int): Array<TextHistoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

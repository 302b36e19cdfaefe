/*
 * Groups text cookies under one column id and parcels them as a single list tagged with a
 * CookieType ordinal, so the reader knows whether to rebuild poster or studio TextCookie
 * instances. writeToParcel writes the id, the tag and the list in that order, and the Parcel
 * constructor reads them back in the same order. copy returns a new column with the same id and
 * copied elements.
 */
package com.ixlevia.posters.data.cookie

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.cookies.Copyable
import java.util.UUID

class TextListColumnCookie : Parcelable, Copyable {

    val columnId: UUID
    var textCookies: List<BaseTextCookie>
        private set

    constructor(columnId: UUID, textCookies: List<BaseTextCookie>) {
        this.columnId = columnId
        this.textCookies = textCookies
    }

    /**
     * When the id reads back as null, a fresh random UUID takes its place, so that column no
     * longer equals the one that was written.
     */
    constructor(parcel: Parcel) : this(
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readSerializable(UUID::class.java.classLoader, UUID::class.java)
        } else {
            @Suppress("DEPRECATION")
            parcel.readSerializable() as? UUID
        }) ?: UUID.randomUUID(),
        emptyList()
    ) {
        // The tag must be a valid ordinal or the array lookup throws. A null list from
        // createTypedArrayList becomes an empty list.
        textCookies = when (CookieType.values()[parcel.readInt()]) {
            CookieType.POSTERS -> parcel.createTypedArrayList(TextCookie.CREATOR)
            CookieType.STUDIO -> parcel.createTypedArrayList(com.ixlevia.photostudio.data.TextCookie.CREATOR)
        } ?: emptyList()
    }

    override fun copy(): TextListColumnCookie {
        val newList = textCookies.map {
            // Any element that is not a poster TextCookie is cast to the studio TextCookie, so
            // another BaseTextCookie subtype throws here.
            if (it is TextCookie) {
                it.copy()
            } else {
                com.ixlevia.photostudio.data.TextCookie().apply {
                    copyFrom(it as com.ixlevia.photostudio.data.TextCookie)
                }
            }
        }
        return TextListColumnCookie(columnId, newList)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(columnId)
        // Only the first element picks the tag, so every element must be of one kind. An empty
        // list is tagged STUDIO and reads back empty.
        val cookieType = if (textCookies.firstOrNull() is TextCookie) {
            CookieType.POSTERS
        } else {
            CookieType.STUDIO
        }
        parcel.writeInt(cookieType.ordinal)
        parcel.writeTypedList(textCookies)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextListColumnCookie) return false

        if (columnId != other.columnId) return false
        if (textCookies != other.textCookies) return false

        return true
    }

    override fun hashCode(): Int {
        var result = columnId.hashCode()
        result = 31 * result + textCookies.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextListColumnCookie(columnId=$columnId, textCookies=$textCookies)"
    }

    companion object CREATOR : Parcelable.Creator<TextListColumnCookie> {
        override fun createFromParcel(parcel: Parcel): TextListColumnCookie {
            return TextListColumnCookie(parcel)
        }

        override fun newArray(size: Int): Array<TextListColumnCookie?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Tells which text cookie implementation a parcel holds; its ordinal is written before the list.
     */
    enum class CookieType {
        /**
         * Stored by ordinal, so reordering these constants changes how existing parcels are read.
         */
        POSTERS, STUDIO
    }
}

package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.utils.readBool as readBooleanCompat
import com.ixlevia.posters.utils.writeBool as writeBooleanCompat
import java.util.UUID

/**
 * History entry tied to a StyleItem; uuid comes from the style item, so every entry for one style
 * item shares the same id.
 */
open class BaseStyleHistoryItem : BaseHistoryItem {
    val styleItem: StyleItem

    override val uuid: UUID
        get() = styleItem.uuid

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean) : super(event, isSelected) {
        this.styleItem = styleItem
    }

    /**
     * Field order must match writeToParcel: event, style item, selection flag. Subclasses append
     * their own data after these three.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readParcelable<StyleItem>(StyleItem::class.java.classLoader)!!, parcel.readBooleanCompat())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BaseStyleHistoryItem
        // isSelected is left out of equality and hash, so selecting or deselecting an entry does
        // not change whether two entries are equal.
        if (event != other.event) return false
        if (styleItem != other.styleItem) return false
        return true
    }

    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + styleItem.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(event)
        dest.writeParcelable(styleItem, flags)
        dest.writeBooleanCompat(isSelected)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseStyleHistoryItem> = object : Parcelable.Creator<BaseStyleHistoryItem> {
            override fun createFromParcel(parcel: Parcel): BaseStyleHistoryItem {
                return BaseStyleHistoryItem(parcel)
            }

            override fun newArray(size: Int): Array<BaseStyleHistoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

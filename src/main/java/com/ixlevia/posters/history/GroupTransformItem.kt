package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.cookie.GroupTransform
import com.ixlevia.posters.data.style.StyleItem

/**
 * History entry holding a GroupTransform; the cookie is private, so within this class it is used
 * only for equality, hashing and parcelling.
 */
class GroupTransformItem : BaseStyleHistoryItem {

    private val cookie: GroupTransform

    constructor(event: String, styleItem: StyleItem, isSelected: Boolean, cookie: GroupTransform) : super(event, styleItem, isSelected) {
        this.cookie = cookie
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Read after the superclass fields, mirroring writeToParcel, where the cookie is written
        // last.
        cookie = parcel.readParcelable<GroupTransform>(GroupTransformItem::class.java.classLoader)!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as GroupTransformItem
        if (cookie != other.cookie) return false
        // Only the cookie is compared here; event and style item are not checked.
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + cookie.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(cookie, flags)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<GroupTransformItem> = object : Parcelable.Creator<GroupTransformItem> {
            override fun createFromParcel(parcel: Parcel): GroupTransformItem {
                return GroupTransformItem(parcel)
            }

            override fun newArray(size: Int): Array<GroupTransformItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

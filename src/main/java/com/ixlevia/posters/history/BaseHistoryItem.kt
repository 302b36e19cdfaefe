package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import com.ixlevia.posters.utils.readBool as readBooleanCompat
import com.ixlevia.posters.utils.writeBool as writeBooleanCompat
import java.io.Serializable
import java.util.UUID

/**
 * Undo/redo record keyed by an event string; isOfType compares against that same string.
 */
open class BaseHistoryItem : KParcelable, Serializable {
    val event: String
    var isSelected: Boolean
    var previousItem: BaseHistoryItem? = null

    /**
     * A new random id for every instance; it is not written to the parcel, so an item rebuilt from
     * a Parcel gets a different one.
     */
    open val uuid: UUID = UUID.randomUUID()

    constructor(event: String = "", isSelected: Boolean = false) {
        this.event = event
        this.isSelected = isSelected
    }

    /**
     * Reads in the same order writeToParcel writes: event, then the selection flag. A null event
     * string throws here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readBooleanCompat())

    override fun describeContents(): Int = ParcelableUtils.getContentsFlags(this)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BaseHistoryItem
        // Equality compares event and isSelected only; previousItem and uuid play no part.
        if (event != other.event) return false
        if (isSelected != other.isSelected) return false
        return true
    }

    fun isOfType(type: String): Boolean {
        return event == type
    }

    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + isSelected.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(event)
        dest.writeBooleanCompat(isSelected)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseHistoryItem> = object : Parcelable.Creator<BaseHistoryItem> {
            override fun createFromParcel(parcel: Parcel): BaseHistoryItem {
                return BaseHistoryItem(parcel)
            }

            override fun newArray(size: Int): Array<BaseHistoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/*
 * Keeps one history entry for a ratio change, holding a float ratio and optional save parameters
 * on top of the base style fields. The base part is always built with isSelected set to false. The
 * parcel layout is the base fields, then the ratio, then the save parameters, and the parcel
 * constructor must read them in that order.
 */
package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.StyleItem

class RatioHistoryItem : BaseStyleHistoryItem {
    /**
     * Starts at 1f, but both constructors assign it. The private setter stops code outside this
     * class from changing it after construction.
     */
    var ratio: Float = 1f
        private set

    var saveParams: SaveParams? = null
        private set

    constructor(
        event: String,
        styleItem: StyleItem,
        ratio: Float,
        saveParams: SaveParams? = null
    ) : super(event, styleItem, false) {
        this.ratio = ratio
        this.saveParams = saveParams
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as RatioHistoryItem

        // Floats are compared with !=, so a ratio of 1.5f equals only another 1.5f and is not
        // matched within any tolerance.
        if (ratio != other.ratio) return false
        if (saveParams != other.saveParams) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + ratio.hashCode()
        // A null saveParams adds 0, so any two entries with no save parameters and equal other
        // fields get the same hash.
        result = 31 * result + (saveParams?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeFloat(ratio)
        dest.writeParcelable(saveParams, flags)
    }

    constructor(parcel: Parcel) : super(parcel) {
        ratio = parcel.readFloat()
        // Nothing asserts non-null here, so a null that was written for saveParams reads back as
        // null.
        saveParams = parcel.readParcelable<SaveParams>(
            SaveParams::class.java.classLoader
        )
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<RatioHistoryItem> =
            object : Parcelable.Creator<RatioHistoryItem> {
                override fun createFromParcel(source: Parcel): RatioHistoryItem {
                    return RatioHistoryItem(source)
                }

                override fun newArray(size: Int): Array<RatioHistoryItem?> {
                    return arrayOfNulls(size)
                }
            }
    }

}

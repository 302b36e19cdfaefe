/*
 * Keeps one history entry that holds a whole list of style pages plus optional save parameters.
 * The base part always gets a new EmptyStyleItem(0) and isSelected set to false. The parcel layout
 * is the base fields, then the page list, then the save parameters, and the reading constructor
 * follows that order.
 */
package com.ixlevia.posters.history

import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.posters.data.style.EmptyStyleItem
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.StylePage

class StylePagesHistoryItem : BaseStyleHistoryItem {

    val stylePages: List<StylePage>
    val saveParams: SaveParams?

    constructor(
        event: String,
        stylePages: List<StylePage>,
        saveParams: SaveParams?
    ) : super(event, EmptyStyleItem(0), false) {
        this.stylePages = stylePages
        this.saveParams = saveParams
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The list goes in as typed Parcelables, which matches the readParcelableList call on the
        // reading side.
        dest.writeParcelableList(stylePages, flags)
        dest.writeParcelable(saveParams, flags)
    }

    constructor(parcel: Parcel) : super(parcel) {
        val pages = ArrayList<StylePage>()
        // The empty ArrayList is assigned to the val first. readParcelableList then fills that
        // same list, so stylePages ends up holding every page that was read.
        stylePages = pages
        parcel.readParcelableList(pages, StylePage::class.java.classLoader)
        // The type argument comes from the SaveParams? property, and a null written here reads
        // back as null.
        saveParams = parcel.readParcelable(SaveParams::class.java.classLoader)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<StylePagesHistoryItem> =
            object : Parcelable.Creator<StylePagesHistoryItem> {
                override fun createFromParcel(source: Parcel): StylePagesHistoryItem {
                    return StylePagesHistoryItem(source)
                }

                override fun newArray(size: Int): Array<StylePagesHistoryItem?> {
                    return arrayOfNulls(size)
                }
            }
    }

}

/*
 * An immutable-by-value snapshot of how one style page is laid out: its layer states, optional
 * page, size, ratio, style id and view bounds. It can travel through a Parcel by hand-written
 * code. writeToParcel and ParcelCreator must read and write the fields in the same fixed order.
 * Equality and hashing cover every field.
 */
package com.ixlevia.posters.utils

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.posters.data.style.StylePage

/**
 * stylePageWidth is a var but feeds hashCode, so changing it while an instance sits in a HashSet
 * or HashMap key makes that entry unreachable.
 */
class StylePageLayoutState(
    val layerStateList: List<LayerState>,
    val stylePage: StylePage?,
    val ratio: Float,
    var stylePageWidth: Int,
    val stylePageHeight: Int,
    val styleId: Int,
    val viewRect: Rect,
    val isPhotoBook: Boolean
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The write order here is the wire format that createFromParcel reads back: layer count,
     * layers, a presence flag with the page, ratio, width, height, styleId, viewRect, then
     * isPhotoBook as 1/0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(layerStateList.size)
            layerStateList.forEach {
                writeParcelable(it, flags)
            }
            // stylePage is written inline through its own writeToParcel rather than
            // writeParcelable, so a 1/0 flag marks whether it follows; the reader checks this flag
            // before calling StylePage.CREATOR.
            if (stylePage != null) {
                writeInt(1)
                stylePage.writeToParcel(this, flags)
            } else {
                writeInt(0)
            }
            writeFloat(ratio)
            writeInt(stylePageWidth)
            writeInt(stylePageHeight)
            writeInt(styleId)
            writeParcelable(viewRect, flags)
            writeInt(if (isPhotoBook) 1 else 0)
        }
    }

    class ParcelCreator : Parcelable.Creator<StylePageLayoutState> {
        /**
         * Kotlin evaluates constructor arguments left to right, so the successive
         * readFloat/readInt calls consume ratio, width, height and styleId in exactly the written
         * order; reordering these arguments would silently swap values.
         */
        override fun createFromParcel(parcel: Parcel): StylePageLayoutState {
            val layerStatesSize = parcel.readInt()
            // The list is typed nullable because readParcelable returns LayerState?; it is cast to
            // List<LayerState> below without checking elements.
            val layers = ArrayList<LayerState?>(layerStatesSize).apply {
                (0 until layerStatesSize).forEach { _ ->
                    add(parcel.readParcelable<LayerState>(StylePageLayoutState::class.java.classLoader))
                }
            }
            val stylePage = if (parcel.readInt() == 0) null
            else StylePage.CREATOR.createFromParcel(parcel)
            @Suppress("UNCHECKED_CAST")
            return StylePageLayoutState(
                layers as List<LayerState>,
                stylePage,
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readParcelable(StylePageLayoutState::class.java.classLoader)!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<StylePageLayoutState?>(size)
    }

    /**
     * Standard 31-multiplier combination over the same fields equals compares, keeping hashCode
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = layerStateList.hashCode()
        result = 31 * result + (stylePage?.hashCode() ?: 0)
        result = 31 * result + ratio.hashCode()
        result = 31 * result + stylePageWidth
        result = 31 * result + stylePageHeight
        result = 31 * result + styleId
        result = 31 * result + viewRect.hashCode()
        result = 31 * result + isPhotoBook.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StylePageLayoutState) return false

        if (layerStateList != other.layerStateList) return false
        if (stylePage != other.stylePage) return false
        // Float.compareTo is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f,
        // matching how Float.hashCode treats those values.
        if (ratio.compareTo(other.ratio) != 0) return false
        if (stylePageWidth != other.stylePageWidth) return false
        if (stylePageHeight != other.stylePageHeight) return false
        if (styleId != other.styleId) return false
        if (viewRect != other.viewRect) return false
        if (isPhotoBook != other.isPhotoBook) return false

        return true
    }

    override fun toString(): String {
        return "StylePageLayoutState(layerStateList=$layerStateList, " +
                "stylePage=$stylePage, " +
                "ratio=$ratio, " +
                "stylePageWidth=$stylePageWidth, " +
                "stylePageHeight=$stylePageHeight, " +
                "styleId=$styleId, " +
                "viewRect=$viewRect, " +
                "isPhotoBook=$isPhotoBook)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StylePageLayoutState> = ParcelCreator()
    }
}

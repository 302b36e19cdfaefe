/*
 * Holds a fill built from a photo, SVG or colour cookie, with fillType recording which public
 * constructor was used. Each public constructor sets one cookie and its matching FillType ordinal.
 * The private primary constructor leaves fillType at its default, so the Parcel constructor and
 * copy set it explicitly afterwards. The Parcel form is the three nullable cookies followed by the
 * fillType int.
 */
package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import java.io.Serializable

class FillCookie private constructor(
    var photoCookie: PhotoCookie?,
    var svgCookie: SvgCookies?,
    var colorCookie: ColorCookie?
) : KParcelable, StyleBase, Serializable {

    /**
     * Stores an ordinal, so reordering FillType changes what existing values and parcels mean;
     * every constructor path overwrites this PHOTO default.
     */
    var fillType: Int = FillType.PHOTO.ordinal
        private set

    constructor(photoCookie: PhotoCookie) : this(photoCookie, null, null) {
        this.fillType = FillType.PHOTO.ordinal
    }

    constructor(svgCookie: SvgCookies) : this(null, svgCookie, null) {
        this.fillType = FillType.SVG.ordinal
    }

    /**
     * Accepts null, which gives a COLOR fill whose three cookies are all null.
     */
    constructor(colorCookie: ColorCookie?) : this(null, null, colorCookie) {
        this.fillType = FillType.COLOR.ordinal
    }

    constructor(p: Parcel) : this(
        p.readParcelable(PhotoCookie::class.java.classLoader),
        p.readParcelable(SvgCookies::class.java.classLoader),
        p.readParcelable(ColorCookie::class.java.classLoader))
    {
        // Read last, matching writeToParcel, and replaces the default set while the primary
        // constructor ran.
        fillType = p.readInt()
    }

    /**
     * fillType is taken from this instance rather than inferred from the arguments, so a copy of a
     * PHOTO fill given only a colorCookie still reports PHOTO.
     */
    fun copy(photoCookie: PhotoCookie?, svgCookie: SvgCookies?, colorCookie: ColorCookie?) =
        FillCookie(photoCookie, svgCookie, colorCookie).also { it.fillType = fillType }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as FillCookie

        if (photoCookie != other.photoCookie) return false
        if (svgCookie != other.svgCookie) return false
        if (colorCookie != other.colorCookie) return false
        if (fillType != other.fillType) return false

        return true
    }

    /**
     * Stays consistent with equals, because equal fills share every cookie; with photo null and an
     * SVG present the result is 31 * fillType + the SVG hash.
     */
    override fun hashCode(): Int {
        var result = fillType
        // Only the first non-null cookie contributes to the hash
        if (photoCookie != null) {
            result = 31 * result + photoCookie!!.hashCode()
        } else if (svgCookie != null) {
            result = 31 * result + svgCookie!!.hashCode()
        } else if (colorCookie != null) {
            result = 31 * result + colorCookie!!.hashCode()
        }

        return result
    }

    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    /**
     * The order must mirror the Parcel constructor: photo, SVG, colour, then fillType.
     */
    override fun writeToParcel(p: Parcel, flags: Int) = p.run {
        writeParcelable(photoCookie, flags)
        writeParcelable(svgCookie, flags)
        writeParcelable(colorCookie, flags)
        writeInt(fillType)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FillCookie> = object: Parcelable.Creator<FillCookie> {
            override fun createFromParcel(source: Parcel) = FillCookie(source)
            override fun newArray(size: Int) = arrayOfNulls<FillCookie>(size)
        }
    }
}

package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName as SerializedKey

import java.io.Serializable

/**
 * Represents the adjustments applied to a photo.
 *
 * @property filterId The ID of the applied filter.
 * @property filterLevelProgress The progress of the filter's main level slider.
 * @property filterOpacityProgress The progress of the filter's opacity slider.
 * @property brightnessProgress The progress of the brightness slider.
 * @property contrastProgress The progress of the contrast slider.
 * @property saturationProgress The progress of the saturation slider.
 * @property temperatureProgress The progress of the temperature slider.
 * @property highlightsProgress The progress of the highlights slider.
 * @property midtonesProgress The progress of the midtones slider.
 * @property shadowsProgress The progress of the shadows slider.
 */
data class PhotoAdjustments(
    @SerializedKey("filterId") val filterId: Int = 0,
    @SerializedKey("filterLevelProgress") val filterLevelProgress: Int = 0,
    @SerializedKey("filterOpacityProgress") val filterOpacityProgress: Int = 0,
    @SerializedKey("brightnessProgress") val brightnessProgress: Int = 0,
    @SerializedKey("contrastProgress") val contrastProgress: Int = 0,
    @SerializedKey("saturationProgress") val saturationProgress: Int = 0,
    @SerializedKey("temperatureProgress") val temperatureProgress: Int = 0,
    @SerializedKey("highlightsProgress") val highlightsProgress: Int = 0,
    @SerializedKey("midtonesProgress") val midtonesProgress: Int = 0,
    @SerializedKey("shadowsProgress") val shadowsProgress: Int = 0,
) : Parcelable, Serializable {

    /**
     * Checks if any color adjustments (from the individual sliders) are active.
     * @return True if any color slider is not at its default (0) position.
     */
    fun hasColorAdjustments(): Boolean {
        // Only the seven color sliders count here. filterLevelProgress and filterOpacityProgress
        // are ignored, so a lone filter level reports no color adjustment.
        return brightnessProgress != 0 ||
                contrastProgress != 0 ||
                saturationProgress != 0 ||
                temperatureProgress != 0 ||
                highlightsProgress != 0 ||
                midtonesProgress != 0 ||
                shadowsProgress != 0
    }

    /**
     * Gets the ID of the selected filter.
     */
    val filterIdRaw: Int
        get() = filterId

    /**
     * Checks if there are any adjustments applied at all (filter or colors).
     */
    fun hasAnyAdjustment(): Boolean {
        // filterId 0 means no filter, whatever the filter level or opacity values hold. With no
        // color change either, this returns false even if those values are non-zero.
        return filterId != 0 || hasColorAdjustments()
    }

    /**
     * The ten ints are written in constructor declaration order. createFromParcel reads them back
     * by position, so both lists must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(filterId)
        dest.writeInt(filterLevelProgress)
        dest.writeInt(filterOpacityProgress)
        dest.writeInt(brightnessProgress)
        dest.writeInt(contrastProgress)
        dest.writeInt(saturationProgress)
        dest.writeInt(temperatureProgress)
        dest.writeInt(highlightsProgress)
        dest.writeInt(midtonesProgress)
        dest.writeInt(shadowsProgress)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoAdjustments> {
        /**
         * The arguments are positional and follow the declaration order: filterId first,
         * shadowsProgress last. Inserting a field anywhere but the end shifts every later value.
         */
        override fun createFromParcel(parcel: Parcel): PhotoAdjustments {
            return PhotoAdjustments(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<PhotoAdjustments?> {
            return arrayOfNulls(size)
        }
    }
}

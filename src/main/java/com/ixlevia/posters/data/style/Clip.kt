/*
 * Describes a clip by a duration in whole seconds, an integer resolution and an optional speed and
 * frame rate. It travels as a Parcelable, inside a Bundle under a fixed key, or through Java
 * serialization, and getDurationMillis turns it into milliseconds, with a fallback when no clip is
 * given.
 */
package com.ixlevia.posters.data.style

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class Clip(
    val duration: Long, // in seconds
    var resolution: Int,
    val speed: Float?,
    val fps: Int?
) : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    /**
     * Each nullable field is preceded by a 1 or 0 presence flag, and its value is written only
     * when present; CREATOR must read the flags and values in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(duration)
        parcel.writeInt(resolution)
        if (speed != null) {
            parcel.writeInt(1)
            parcel.writeFloat(speed)
        } else {
            parcel.writeInt(0)
        }
        if (fps != null) {
            parcel.writeInt(1)
            parcel.writeInt(fps)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Clip) return false

        if (duration != other.duration) return false
        if (resolution != other.resolution) return false
        if (speed != other.speed) return false
        if (fps != other.fps) return false

        return true
    }

    override fun hashCode(): Int {
        var result = duration.hashCode()
        result = 31 * result + resolution
        result = 31 * result + (speed?.hashCode() ?: 0)
        result = 31 * result + (fps ?: 0)
        return result
    }

    override fun toString(): String {
        return "Clip(duration=$duration, resolution=$resolution, speed=$speed, fps=$fps)"
    }

    companion object {
        private const val KEY = "key.clip"

        @JvmField
        val CREATOR: Parcelable.Creator<Clip> = object : Parcelable.Creator<Clip> {
            override fun createFromParcel(parcel: Parcel): Clip {
                return Clip(
                    parcel.readLong(),
                    parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Clip?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Stores data, possibly null, under the fixed key and returns the same bundle for
         * chaining.
         */
        fun putClip(bundle: Bundle, data: Clip?): Bundle {
            bundle.putParcelable(KEY, data)
            return bundle
        }

        /**
         * Returns null for a null bundle or a missing key.
         */
        fun getClip(bundle: Bundle?): Clip? {
            return if (bundle != null && bundle.containsKey(KEY)) {
                bundle.getParcelable(KEY)
            } else {
                null
            }
        }

        /**
         * A null clip yields minClipDuration as it is, with no scaling; otherwise seconds are
         * scaled, e.g. duration 12 gives 12000.
         */
        fun getDurationMillis(clip: Clip?, minClipDuration: Int): Long {
            return if (clip == null) {
                minClipDuration.toLong()
            } else {
                1000 * clip.duration
            }
        }
    }
}

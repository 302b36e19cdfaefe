/*
 * Holds the audio settings for a clip: type, source path, interval, fades, volume, pack and
 * repeat. The settings can be parceled, serialized, copied and saved to or restored from a Bundle.
 * writeToParcel and createFromParcel must handle the fields in the same order. equals, hashCode
 * and toString cover all eight fields.
 */
package com.ixlevia.clipstudio.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import com.ixlevia.photostudio.data.PhotoPath

import java.io.Serializable

class AudioCookie(
    var clipAudioType: ClipAudioType,
    var audioPath: PhotoPath?,
    var interval: Interval?,
    var fadeStart: Boolean,
    var fadeEnd: Boolean,
    var volume: Int,
    var packId: Int,
    var repeat: Boolean,
) : Parcelable, Serializable {

    /**
     * Calls copy() on the path and the interval instead of passing the same references to the new
     * cookie.
     */
    fun copy() = AudioCookie(clipAudioType, audioPath?.copy(), interval?.copy(), fadeStart, fadeEnd, volume, packId, repeat)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any field added here must be read back at the same position in createFromParcel, or every
     * later read gets the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The enum is written by name, so renaming a constant breaks restoring cookies that were
        // saved earlier.
        parcel.writeString(clipAudioType.name)
        parcel.writeParcelable(audioPath, flags)
        parcel.writeParcelable(interval, flags)
        // Booleans are written as 1 or 0, and any nonzero value reads back as true.
        parcel.writeInt(if (fadeStart) 1 else 0)
        parcel.writeInt(if (fadeEnd) 1 else 0)
        parcel.writeInt(volume)
        parcel.writeInt(packId)
        parcel.writeInt(if (repeat) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioCookie) return false

        if (clipAudioType != other.clipAudioType) return false
        if (audioPath != other.audioPath) return false
        if (interval != other.interval) return false
        if (fadeStart != other.fadeStart) return false
        if (fadeEnd != other.fadeEnd) return false
        if (volume != other.volume) return false
        if (packId != other.packId) return false
        return repeat == other.repeat
    }

    /**
     * Uses the same fields as equals, which keeps equal cookies hashing alike; a null path or
     * interval adds 0.
     */
    override fun hashCode(): Int {
        var result = clipAudioType.hashCode()
        result = 31 * result + (audioPath?.hashCode() ?: 0)
        result = 31 * result + (interval?.hashCode() ?: 0)
        result = 31 * result + fadeStart.hashCode()
        result = 31 * result + fadeEnd.hashCode()
        result = 31 * result + volume
        result = 31 * result + packId
        result = 31 * result + repeat.hashCode()
        return result
    }

    override fun toString(): String {
        return "AudioCookie(clipAudioType=$clipAudioType, audioPath=$audioPath, interval=$interval, fadeStart=$fadeStart, fadeEnd=$fadeEnd, volume=$volume, packId=$packId, repeat=$repeat)"
    }

    companion object CREATOR : Parcelable.Creator<AudioCookie> {
        /**
         * Both bundle helpers store and read the cookie under this one key, so each Bundle holds
         * at most one cookie.
         */
        private const val KEY = "key.audio.cookies"

        /**
         * Throws if the stored type name is null or no longer matches a ClipAudioType constant.
         */
        override fun createFromParcel(parcel: Parcel): AudioCookie {
            return AudioCookie(
                ClipAudioType.valueOf(parcel.readString()!!),
                parcel.readParcelable(AudioCookie::class.java.classLoader),
                parcel.readParcelable(AudioCookie::class.java.classLoader),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<AudioCookie?> {
            return arrayOfNulls(size)
        }

        /**
         * Returns null when the bundle is null or has no entry under KEY.
         */
        fun fromBundle(savedInstanceState: Bundle?) =
            savedInstanceState
                ?.takeIf { it.containsKey(KEY) }
                ?.getParcelable<AudioCookie>(KEY)

        /**
         * A null cookie is stored as well, and the same bundle is returned so calls can be
         * chained.
         */
        fun putIntoBundle(bundle: Bundle, data: AudioCookie?) =
            bundle.apply { putParcelable(KEY, data) }
    }
}

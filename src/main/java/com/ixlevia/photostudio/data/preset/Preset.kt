/*
 * Stores a named preset as a list of operations, the package ids it uses and a preview URL, and
 * passes it on as a Parcel or through Java serialization. equals and hashCode both use all four
 * fields, including the private previewUrl, so they stay consistent. In the Parcel, each list is
 * written as its size followed by its items.
 */
package com.ixlevia.photostudio.data.preset

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.Operation
import java.io.Serializable

class Preset(
    var name: String,
    var operations: List<Operation>,
    var packageIds: List<Int>,
    private var previewUrl : String
) : Parcelable, Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Preset

        if (name != other.name) return false
        if (operations != other.operations) return false
        if (packageIds != other.packageIds) return false
        return previewUrl == other.previewUrl
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + operations.hashCode()
        result = 31 * result + packageIds.hashCode()
        result = 31 * result + previewUrl.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(name)

        // The size prefix tells createFromParcel how many serialized items to read.
        writeInt(operations.size)
        for (item in operations) {
            writeSerializable(item)
        }
        writeInt(packageIds.size)
        for (item in packageIds) {
            writeInt(item)
        }
        writeString(previewUrl)
    }

    companion object CREATOR : Parcelable.Creator<Preset> {
        // Maps a preset name into the id range starting at 2^30
        fun nameToId(name: String): Int {
            // Masking with 2^30-1 clears the sign bit and bit 30, which gives 0..2^30-1; adding
            // 2^30 then shifts the id into 2^30..Int.MAX_VALUE with no overflow. Example: a hash
            // of -1 masks to 1073741823 and becomes 2147483647.
            return (name.hashCode() and (Int.MAX_VALUE shr 1)) + (1 shl 30)
        }
        /**
         * The two strings use !!, so a parcel that holds null for the name or previewUrl throws
         * instead of building a Preset.
         */
        override fun createFromParcel(parcel: Parcel): Preset = parcel.run {
            Preset(
                readString()!!,
                readInt().let { count -> ArrayList<Operation>(count).apply { repeat(count) { add(readSerializable() as Operation) } } },
                readInt().let { count -> ArrayList<Int>(count).apply { repeat(count) { add(readInt()) } } },
                readString()!!
            )
        }
        override fun newArray(size: Int): Array<Preset?> = arrayOfNulls(size)
    }
}

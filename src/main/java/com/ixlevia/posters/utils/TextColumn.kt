/*
 * Holds an optional list of TextCell and an optional uuid and passes them through a Parcel, in the
 * same order for writing and reading.
 */
package com.ixlevia.posters.utils

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName as SerializedKey
import java.util.UUID

data class TextColumn(
    @SerializedKey("textList") val textList: MutableList<TextCell>?,
    @SerializedKey("uuid") val uuid: UUID?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        textList = readTextList(parcel),
        uuid = readUuid(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null list is written as a null array and read back as null, not as an empty list.
        parcel.writeParcelableArray(textList?.toTypedArray(), flags)
        parcel.writeSerializable(uuid)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TextColumn> {
        override fun createFromParcel(parcel: Parcel): TextColumn = TextColumn(parcel)
        override fun newArray(size: Int): Array<TextColumn?> = arrayOfNulls(size)

        @Suppress("UNCHECKED_CAST")
        private fun readTextList(parcel: Parcel): MutableList<TextCell>? {
            // Each element is cast to TextCell, so the array must hold only cells written by
            // writeToParcel.
            return parcel.readParcelableArray(TextCell::class.java.classLoader)?.mapTo(mutableListOf()) { it as TextCell }
        }

        private fun readUuid(parcel: Parcel): UUID? {
            // From API 33 on, the typed read is used; older versions use the deprecated read with
            // a safe cast, which gives null for a value that is not a UUID.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                parcel.readSerializable(UUID::class.java.classLoader, UUID::class.java)
            } else {
                @Suppress("DEPRECATION")
                parcel.readSerializable() as? UUID
            }
        }
    }
}

/*
 * A parcelable event made of a type, optional string parameters and an optional error.
 * writeToParcel and the creator must handle the fields in the same order: the type name, then a
 * 0/1 flag for params, then its size and its key-value pairs, then the serialized throwable.
 */
package com.ixlevia.pixabay

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashMap

data class PxbEvent(
    val type: EventType,
    val params: Map<String, String>? = null,
    val throwable: Throwable? = null
) : Parcelable {

    enum class EventType {
        PIXABAY_TAG_ADD,
        PIXABAY_TAG_CLICK,
        PIXABAY_RECENT_CLICK,
        PIXABAY_SEARCH_ERROR,
        PIXABAY_RATE_LIMIT,
        PIXABAY_TAG_SEARCH;

        /**
         * Gives the lowercase name, so PIXABAY_TAG_ADD becomes "pixabay_tag_add". This is exposed
         * through typeName.
         */
        override fun toString(): String = name.lowercase()
    }

    class PxbEventCreator : Parcelable.Creator<PxbEvent> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) =
            PxbEvent(
                EventType.valueOf(parcel.readString()!!),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    // A LinkedHashMap keeps the pairs in the order they were written.
                    val newMap = LinkedHashMap<String?, String?>(size)
                    repeat(size) {
                        newMap[parcel.readString()] = parcel.readString()
                    }
                    newMap as Map<String, String>
                },
                parcel.readSerializable() as Throwable?
            )

        override fun newArray(size: Int) = arrayOfNulls<PxbEvent>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        if (params == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(params.size)
            for ((key, value) in params) {
                dest.writeString(key)
                dest.writeString(value)
            }
        }
        dest.writeSerializable(throwable)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PxbEvent> = PxbEventCreator()
    }

    val typeName: String
        get() = type.toString()

}

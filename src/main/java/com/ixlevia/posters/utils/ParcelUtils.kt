/*
 * Stores a boolean in a Parcel as int 1 or 0 and reads any nonzero int back as true.
 */
package com.ixlevia.posters.utils

import android.os.Parcel

fun Parcel.readBool(): Boolean {
    return readInt() != 0
}

fun Parcel.writeBool(value: Boolean) {
    writeInt(if (value) 1 else 0)
}

/*
 * Makes a RectF Java-serializable while keeping it parcelable, with both formats carrying left,
 * top, right and bottom as four raw floats in that order.
 */
package com.ixlevia.photostudio.utils

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class SerializableRectF : RectF, Serializable {
    constructor() : super()

    constructor(rectF: RectF?) : super(rectF)

    /**
     * Arguments are evaluated left to right, so the parcel's four floats fill left, top, right and
     * bottom in sequence.
     */
    constructor(parcel: Parcel) : super(
        parcel.readFloat(), parcel.readFloat(), parcel.readFloat(), parcel.readFloat()
    )

    /**
     * Default serialization does not write RectF's fields, so they are restored here in the same
     * order writeObject uses.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(ins: ObjectInputStream) {
        left = ins.readFloat()
        top = ins.readFloat()
        right = ins.readFloat()
        bottom = ins.readFloat()
    }

    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        out.writeFloat(left)
        out.writeFloat(top)
        out.writeFloat(right)
        out.writeFloat(bottom)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<SerializableRectF> =
            object : Parcelable.Creator<SerializableRectF> {
                override fun createFromParcel(source: Parcel) =
                    SerializableRectF(source)

                override fun newArray(size: Int): Array<SerializableRectF?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

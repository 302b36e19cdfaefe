/*
 * Makes a PointF Java-serializable while keeping it parcelable, with the parcel constructor and
 * the stream hooks both carrying x then y as raw floats.
 */
package com.ixlevia.photostudio.utils

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class SerializablePointF : PointF, Serializable {
    constructor() : super()

    constructor(pointF: PointF) : super(pointF.x, pointF.y)

    /**
     * Kotlin evaluates arguments left to right, so the first float read becomes x.
     */
    constructor(parcel: Parcel) : super(parcel.readFloat(), parcel.readFloat())

    /**
     * PointF itself is not Serializable, so its fields are restored here after its no-arg
     * constructor runs. The read order must match writeObject.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(ins: ObjectInputStream) {
        x = ins.readFloat()
        y = ins.readFloat()
    }

    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        out.writeFloat(x)
        out.writeFloat(y)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<SerializablePointF> =
            object : Parcelable.Creator<SerializablePointF> {
                override fun createFromParcel(source: Parcel) =
                    SerializablePointF(source)

                override fun newArray(size: Int): Array<SerializablePointF?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

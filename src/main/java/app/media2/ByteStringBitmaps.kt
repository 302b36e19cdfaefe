/*
 * Decodes the whole byte string as an encoded image using BitmapFactory.
 */
package app.media2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okio.ByteString

fun ByteString.decodeBitmap(): Bitmap {
    val byteArray = toByteArray()
    return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
}

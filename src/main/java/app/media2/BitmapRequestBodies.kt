/*
 * Compresses a Bitmap into an in-memory byte array and wraps it as an OkHttp request body whose
 * media type matches the chosen compression format.
 */
package app.media2

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

fun Bitmap.toRequestBody(
    compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int = 90,
): RequestBody {
    val bitmapStream = ByteArrayOutputStream()
    compress(compressFormat, quality, bitmapStream)
    val bitmapData = bitmapStream.toByteArray()

    // All three WebP formats map to image/webp, and any other format throws only after compression
    // has already run.
    val mimeType = when(compressFormat) {
        Bitmap.CompressFormat.JPEG -> "image/jpeg"
        Bitmap.CompressFormat.PNG -> "image/png"
        Bitmap.CompressFormat.WEBP, Bitmap.CompressFormat.WEBP_LOSSY,
        Bitmap.CompressFormat.WEBP_LOSSLESS ->
            "image/webp"

        else -> throw IllegalArgumentException("Unknown CompressFormat")
    }

    return bitmapData.toRequestBody(mimeType.toMediaTypeOrNull())
}

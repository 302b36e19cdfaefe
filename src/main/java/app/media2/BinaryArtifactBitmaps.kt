/*
 * Decodes a base64-encoded image artifact into a Bitmap. It returns null for types other than PNG,
 * JPEG or WebP and for invalid base64, and the OrThrow variant turns that null into an exception.
 */
package app.media2

import android.graphics.Bitmap
import com.ixlevia.lib.backend.api.ai.common.data.BinaryArtifact
import okio.ByteString.Companion.decodeBase64

fun BinaryArtifact.decodeBitmap(): Bitmap? {
    val mimeType = mimeType
    if (mimeType !in listOf("image/png", "image/jpeg", "image/webp")) return null

    val binaryData = base64.decodeBase64() ?: return null
    return binaryData.decodeBitmap()
}

fun BinaryArtifact.decodeBitmapOrThrow(): Bitmap {
    return decodeBitmap() ?: throw IllegalArgumentException("Cant convert $mimeType to the Bitmap")
}

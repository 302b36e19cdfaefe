package ai.selmevio.client.api

import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.FormPart
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * Adds an image part to a form builder with proper headers.
 *
 * This internal extension function handles the mechanics of adding binary image data
 * to multipart form requests with correct content type headers.
 *
 * @param key The field name for the image part
 * @param image The binary image data to include
 */
internal fun FormBuilder.addImagePart(key: String, image: ByteArray) {
    // Content type and filename come from the image's leading bytes, not from the key.
    append(createImagePart(key, image))
}

/**
 * Creates a form part for binary image data with appropriate headers.
 *
 * This internal function creates a [FormPart] containing:
 * - The binary image content
 * - Content-Type header based on detected image format
 * - Content-Disposition header with field name and generic filename
 *
 * @param key The field name for the image part
 * @param value The binary image data
 * @return A FormPart configured for image upload
 */
internal fun createImagePart(key: String, value: ByteArray): FormPart<ByteArray> {
    return FormPart(key, value, buildImageHeaders(key, value))
}

/**
 * Builds proper headers for an image form part.
 *
 * This internal function creates appropriate Content-Type and Content-Disposition
 * headers based on the detected image format.
 *
 * @param name The field name for the image part
 * @param imageBytes The binary image data used for format detection
 * @return Headers object with proper content type and disposition
 */
internal fun buildImageHeaders(name: String, imageBytes: ByteArray): Headers {
    return Headers.build {
        // Unrecognized or too-short data is sent as octet-stream, giving the filename
        // "image.octet-stream".
        val contentType = imageBytes.detectImageFormat() ?: ContentType.Application.OctetStream

        append(HttpHeaders.ContentType, contentType.toString())
        append(
            HttpHeaders.ContentDisposition,
            "form-data; name=\"$name\"; filename=\"image.${contentType.contentSubtype}\"",
        )
    }
}

/**
 * Builds proper headers for a non-file form field.
 *
 * This internal function creates the Content-Type header and a
 * Content-Disposition header with the field name.
 *
 * @param name The field name
 * @return Headers object with proper content type and disposition
 */
internal fun partHeaders(name: String): Headers {
    return Headers.build {
        // Every non-file field is labelled JSON, whatever its content.
        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        append(HttpHeaders.ContentDisposition, "form-data; name=\"$name\"")
    }
}

/**
 * Detects the MIME type of an image from its binary data.
 *
 * This internal extension function examines the file header bytes to identify
 * the image format. It supports:
 * - PNG (image/png)
 * - JPEG (image/jpeg)
 * - WebP (image/webp)
 *
 * The detection is based on file signature bytes:
 * - PNG starts with the bytes: 89 50 4E 47 0D 0A 1A 0A
 * - JPEG starts with the bytes: FF D8 FF
 * - WebP has "RIFF" at bytes 0-3 and "WEBP" at bytes 8-11
 *
 * @return ContentType of the detected image format, or null if format is not recognized
 */
internal fun ByteArray.detectImageFormat(): ContentType? {
    // Twelve bytes is the reach of the WebP check. Shorter input returns null even when a PNG or
    // JPEG signature would fit.
    if (size < 12) return null

    return when {
        // -0x77 is 0x89 as a signed Byte, since Kotlin byte literals cannot exceed 127.
        sliceArray(0..7).contentEquals(byteArrayOf(-0x77, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) ->
            ContentType.Image.PNG

        this[0] == 0xFF.toByte() && this[1] == 0xD8.toByte() && this[2] == 0xFF.toByte() ->
            ContentType.Image.JPEG

        // WebP: starts with "RIFF" and has "WEBP" at offset 8
        this[0] == 0x52.toByte() && this[1] == 0x49.toByte() && this[2] == 0x46.toByte() &&
            this[3] == 0x46.toByte() && this[8] == 0x57.toByte() && this[9] == 0x45.toByte() &&
            this[10] == 0x42.toByte() && this[11] == 0x50.toByte() ->
            ContentType.parse("image/webp")

        else -> null
    }
}

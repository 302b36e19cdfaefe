/*
 * Metadata for a produced image: URL, content type, byte length, expiry time and pixel size, with
 * snake_case JSON keys mapped through SerialName.
 */
package ai.selmevio.client.data

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImageData(
    val url: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("content_length") val contentLength: Int,
    @SerialName("expires_at") val expiresAt: LocalDateTime,
    val width: Int,
    val height: Int
)

/*
 * Options for an enhance request; the engine and the upscale factor (JSON key upscale_factor) are
 * both optional and default to null.
 */
package ai.selmevio.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImageEnhanceParams(
    val engine: ImageEnhanceEngine? = null,
    @SerialName("upscale_factor") val upscaleFactor: Float? = null
)

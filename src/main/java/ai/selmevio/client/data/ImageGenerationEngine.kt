/*
 * Engines that image generation can use, each written to JSON as the lowercase name in its
 * SerialName.
 */
package ai.selmevio.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ImageGenerationEngine {
    @SerialName("default")
    DEFAULT,

    @SerialName("sdxl")
    SDXL,

    @SerialName("sdxl-lightning")
    SDXL_LIGHTNING,

    @SerialName("realistic")
    REALISTIC,

    @SerialName("flux")
    FLUX,
}

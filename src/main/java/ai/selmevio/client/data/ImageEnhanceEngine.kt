/*
 * Engine choice for image enhancement; its one value serializes as "default".
 */
package ai.selmevio.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ImageEnhanceEngine {
    @SerialName("default")
    DEFAULT,
}

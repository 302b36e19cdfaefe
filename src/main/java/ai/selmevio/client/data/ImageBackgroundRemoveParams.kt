/*
 * Options for a background-removal request; the engine is optional and defaults to null.
 */
package ai.selmevio.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageBackgroundRemoveParams(
    val engine: ImageBackgroundRemoveEngine? = null
)

/*
 * Serializable reply for an image task: id, state, and a nullable result and nullable error text.
 */
package ai.selmevio.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageApiResponse(
    val id: String,
    val state: TaskState,
    val result: ImageData?,
    val error: String?
)

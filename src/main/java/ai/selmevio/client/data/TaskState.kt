/*
 * Lifecycle states of a task, each read from and written to JSON under the lowercase name in its
 * SerialName.
 */
package ai.selmevio.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** States of a task. */
@Serializable
enum class TaskState {
    @SerialName("queued")
    QUEUED,

    @SerialName("processing")
    PROCESSING,

    @SerialName("completed")
    COMPLETED,

    @SerialName("failed")
    FAILED,
}

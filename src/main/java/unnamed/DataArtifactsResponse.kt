/*
 * Moshi-mapped AI response carrying data artifacts, with id, metadata and artifacts read from JSON
 * keys of the same names.
 */
package unnamed

import com.ixlevia.lib.backend.api.ai.common.data.AIResponse
import com.ixlevia.lib.backend.api.ai.common.data.DataArtifact
import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class DataArtifactsResponse(
    @Json(name = "id")
    override val id: String,
    @Json(name = "metadata")
    override val metadata: Metadata,
    @Json(name = "artifacts")
    override val artifacts: List<DataArtifact>,
) : AIResponse

/*
 * Moshi-mapped AI response carrying binary artifacts; the Json annotations bind the keys id,
 * metadata and artifacts to the AIResponse properties.
 */
package unnamed

import com.ixlevia.lib.backend.api.ai.common.data.AIResponse
import com.ixlevia.lib.backend.api.ai.common.data.BinaryArtifact
import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class BinaryArtifactsResponse(
    @Json(name = "id")
    override val id: String,
    @Json(name = "metadata")
    override val metadata: Metadata,
    @Json(name = "artifacts")
    override val artifacts: List<BinaryArtifact>,
) : AIResponse

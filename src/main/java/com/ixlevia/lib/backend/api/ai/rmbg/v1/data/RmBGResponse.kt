package com.ixlevia.lib.backend.api.ai.rmbg.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

/**
 * Moshi decodes a background-removal reply: the shared Metadata plus each result under artifacts.
 */
data class RmBGResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<RmBGArtifact>
)

/*
 * Holds a JSON reply whose "metadata" object and "artifacts" array Moshi maps here, each array
 * element becoming one DISArtifact.
 */
package com.ixlevia.lib.backend.api.ai.segment.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class DISResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<DISArtifact>
)

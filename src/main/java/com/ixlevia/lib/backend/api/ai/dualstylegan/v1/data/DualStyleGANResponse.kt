/*
 * Moshi reads the JSON reply into the shared Metadata and the "artifacts" array as
 * DualStyleGANArtifact entries.
 */
package com.ixlevia.lib.backend.api.ai.dualstylegan.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class DualStyleGANResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts")  val artifacts: List<DualStyleGANArtifact>
)

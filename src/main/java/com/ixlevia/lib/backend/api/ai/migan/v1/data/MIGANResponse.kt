/*
 * Moshi binds the reply's "metadata" object to the common Metadata type and its "artifacts" array
 * to MIGANArtifact values.
 */
package com.ixlevia.lib.backend.api.ai.migan.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class MIGANResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<MIGANArtifact>
)

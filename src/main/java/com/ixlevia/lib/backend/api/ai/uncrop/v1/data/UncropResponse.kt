/*
 * Models the uncrop reply as shared metadata plus a list of returned image artifacts.
 */
package com.ixlevia.lib.backend.api.ai.uncrop.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class UncropResponse(
    @Json(name = "metadata")
    val metadata: Metadata,
    @Json(name = "artifacts")
    val artifacts: List<UncropArtifact>
)

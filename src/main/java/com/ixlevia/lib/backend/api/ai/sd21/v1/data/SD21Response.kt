/*
 * Moshi decodes an SD21 reply into the shared Metadata and its list of results.
 */
package com.ixlevia.lib.backend.api.ai.sd21.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class SD21Response(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<SD21Artifact>
)

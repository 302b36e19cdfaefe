/*
 * Moshi decodes a realistic-stock reply into the shared Metadata and the list of results under
 * artifacts.
 */
package com.ixlevia.lib.backend.api.ai.realisticstock.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class RealisticStockResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<RealisticStockArtifact>
)

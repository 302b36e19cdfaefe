package com.ixlevia.lib.backend.api.ai.sdxl_lightning.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

/**
 * SDXL Lightning Response data class
 */
data class SDXLLightningResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<SDXLLightningArtifact>
)

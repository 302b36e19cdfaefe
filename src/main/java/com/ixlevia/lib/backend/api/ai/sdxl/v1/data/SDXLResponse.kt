package com.ixlevia.lib.backend.api.ai.sdxl.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

/**
 *  Stable Diffusion XL
 */
data class SDXLResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<SDXLArtifact>
)

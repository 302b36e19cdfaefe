package com.ixlevia.lib.backend.api.ai.sdxl.v1.data

import com.squareup.moshi.Json
import java.math.BigDecimal
import artifact.Artifact

/**
 *  Stable Diffusion XL
 */
data class SDXLArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
    // Seed used in the generation
    @Json(name = "seed") val seed: BigDecimal
) : Artifact

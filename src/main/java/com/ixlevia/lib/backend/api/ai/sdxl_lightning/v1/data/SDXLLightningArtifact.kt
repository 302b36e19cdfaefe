package com.ixlevia.lib.backend.api.ai.sdxl_lightning.v1.data

import com.squareup.moshi.Json
import java.math.BigDecimal
import artifact.Artifact

/**
 * SDXL Lightning Artifact
 */
data class SDXLLightningArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
    @Json(name = "seed") val seed: BigDecimal
) : Artifact

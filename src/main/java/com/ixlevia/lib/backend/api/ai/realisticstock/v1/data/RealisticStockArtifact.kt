/*
 * Moshi reads one realistic-stock result; mime and base64 satisfy Artifact, while seed is kept
 * only here.
 */
package com.ixlevia.lib.backend.api.ai.realisticstock.v1.data

import com.squareup.moshi.Json
import artifact.Artifact
import java.math.BigDecimal

/**
 * The seed is declared as a BigDecimal, not as a fixed-size integer.
 */
data class RealisticStockArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
    @Json(name = "seed") val seed: BigDecimal
) : Artifact

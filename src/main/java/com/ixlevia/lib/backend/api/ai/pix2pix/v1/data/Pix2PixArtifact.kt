/*
 * Moshi reads one pix2pix result from the JSON keys mime, base64 and seed.
 */
package com.ixlevia.lib.backend.api.ai.pix2pix.v1.data

import com.squareup.moshi.Json
import artifact.Artifact
import java.math.BigDecimal

/**
 * The mime and base64 keys fill the properties required by Artifact.
 */
data class Pix2PixArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
    @Json(name = "seed") val seed: BigDecimal
) : Artifact

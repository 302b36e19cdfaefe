/*
 * Moshi reads one SD21 result from the JSON keys mime, base64 and seed.
 */
package com.ixlevia.lib.backend.api.ai.sd21.v1.data

import com.squareup.moshi.Json
import artifact.Artifact
import java.math.BigDecimal

/**
 * The mime and base64 keys satisfy Artifact, and seed stays specific to this class.
 */
data class SD21Artifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
    @Json(name = "seed") val seed: BigDecimal
) : Artifact

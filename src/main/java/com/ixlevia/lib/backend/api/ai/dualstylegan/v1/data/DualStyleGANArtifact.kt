/*
 * Maps one JSON item's "mime" and "base64" keys through Moshi onto Artifact's mimeType and base64.
 */
package com.ixlevia.lib.backend.api.ai.dualstylegan.v1.data

import artifact.Artifact
import com.squareup.moshi.Json

data class DualStyleGANArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String
) : Artifact

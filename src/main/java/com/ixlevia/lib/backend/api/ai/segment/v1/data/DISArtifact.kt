/*
 * Maps one JSON artifact, keys "mime" and "base64", onto Artifact's mimeType and base64
 * properties.
 */
package com.ixlevia.lib.backend.api.ai.segment.v1.data

import com.squareup.moshi.Json
import artifact.Artifact

data class DISArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
) : Artifact

package com.ixlevia.lib.backend.api.ai.segment.v1.data

import com.squareup.moshi.Json
import artifact.Artifact

/**
 * Object segmentation with U2NET
 */
data class U2NETArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
) : Artifact

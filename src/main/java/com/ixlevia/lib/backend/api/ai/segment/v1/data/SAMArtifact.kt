package com.ixlevia.lib.backend.api.ai.segment.v1.data

import com.squareup.moshi.Json
import artifact.Artifact

/**
 * Segment Anything
 *
 */
data class SAMArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String,
    // Intersection over union score
    @Json(name = "iou_score") val iou_score: Float
) : Artifact

/*
 * Carries optional point lists, box lists, a mask string and the artifact format for an image
 * request, each mapped by Moshi to a snake_case JSON key.
 */
package com.ixlevia.lib.backend.api.ai.segment.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

data class SAMRequestData(
    @Json(name = "input_points")
    val inputPoints: List<List<Int>>? = null,
    @Json(name = "input_boxes")
    val inputBoxes: List<List<Int>>? = null,
    @Json(name = "input_mask")
    val inputMask: String? = null,
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null
) : ImageRequest

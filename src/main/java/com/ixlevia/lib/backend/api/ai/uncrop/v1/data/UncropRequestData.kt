/*
 * Holds uncrop request parameters: output format, canvas height and width, and center point, each
 * nullable and bound by Moshi to a snake_case JSON key.
 */
package com.ixlevia.lib.backend.api.ai.uncrop.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

data class UncropRequestData(
    @Json(name = "artifact_format") override val artifactFormat: ArtifactFormat?,
    @Json(name = "canvas_h") val canvasH: Int?,
    @Json(name = "canvas_w") val canvasW: Int?,
    @Json(name = "center_x") val centerX: Int?,
    @Json(name = "center_y") val centerY: Int?
): ImageRequest

package com.ixlevia.lib.backend.api.ai.pix2pix.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request data for image to image transformation using Pix2Pix.
 */
@JsonClass(generateAdapter = true)
data class Pix2PixImg2ImgRequestData(
    @Json(name = "prompt")
    val prompt: String,
    @Json(name = "seed")
    val seed: Long?,
    @Json(name = "steps")
    val steps: Int?,
    @Json(name = "image_guidance_scale")
    val imageGuidanceScale: Float?,
    @Json(name = "guidance_scale")
    val guidanceScale: Float?,
    @Json(name = "samples")
    val samples: Int?,
    @Json(name = "batch_count")
    val batchCount: Int?,
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat?,
) : ImageRequest

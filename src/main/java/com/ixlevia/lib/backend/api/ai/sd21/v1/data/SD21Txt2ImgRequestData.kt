/*
 * Moshi-mapped request body with the same prompt and tuning fields as the image-strength request,
 * plus optional width and height in place of an image strength.
 */
package com.ixlevia.lib.backend.api.ai.sd21.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * Only prompt must be non-null; the other parameters, including the ImageRequest artifactFormat,
 * are nullable without defaults, so each must be supplied, even as null.
 */
data class SD21Txt2ImgRequestData(
    @Json(name = "prompt")
    val prompt: String,

    @Json(name = "negative_prompt")
    val negativePrompt: String?,

    @Json(name = "allow_prompts_modification")
    val allowPromptsModification: Boolean?,

    @Json(name = "seed")
    val seed: Long?,

    @Json(name = "steps")
    val steps: Int?,

    @Json(name = "cfg_scale")
    val cfgScale: Float?,

    @Json(name = "samples")
    val samples: Int?,

    @Json(name = "batch_count")
    val batchCount: Int?,

    @Json(name = "width")
    val width: Int?,

    @Json(name = "height")
    val height: Int?,

    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat?,
) : ImageRequest

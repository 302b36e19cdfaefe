/*
 * Holds the JSON body of an SDXL image-to-image request. Moshi writes each property under the
 * snake_case key in its @Json annotation, and the class counts as an ImageRequest through its
 * overridden artifactFormat.
 */
package com.ixlevia.lib.backend.api.ai.sdxl.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * No parameter has a default, so callers must pass every argument, nulls included. Only prompt is
 * non-null.
 */
internal data class SDXLImg2ImgRequestData(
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
    @Json(name = "image_strength")
    val imageStrength: Float?,
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat?,
) : ImageRequest

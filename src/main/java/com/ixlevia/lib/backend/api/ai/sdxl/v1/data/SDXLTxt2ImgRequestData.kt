/*
 * Holds the JSON body of an SDXL text-to-image request, written by Moshi under the snake_case keys
 * in the @Json annotations. Unlike the image-to-image body, it carries width and height instead of
 * image_strength.
 */
package com.ixlevia.lib.backend.api.ai.sdxl.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * Every parameter except prompt defaults to null, so SDXLTxt2ImgRequestData(prompt = p) is a
 * complete call and callers name only the settings they want to set.
 */
internal data class SDXLTxt2ImgRequestData(
    @Json(name = "prompt")
    val prompt: String,
    @Json(name = "negative_prompt")
    val negativePrompt: String? = null,
    @Json(name = "allow_prompts_modification")
    val allowPromptsModification: Boolean? = null,
    @Json(name = "seed")
    val seed: Long? = null,
    @Json(name = "steps")
    val steps: Int? = null,
    @Json(name = "cfg_scale")
    val cfgScale: Float? = null,
    @Json(name = "samples")
    val samples: Int? = null,
    @Json(name = "batch_count")
    val batchCount: Int? = null,
    @Json(name = "width")
    val width: Int? = null,
    @Json(name = "height")
    val height: Int? = null,
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null,
) : ImageRequest

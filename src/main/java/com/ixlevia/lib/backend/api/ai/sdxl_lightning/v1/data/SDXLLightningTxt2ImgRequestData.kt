/*
 * Holds the JSON body of an SDXL Lightning text-to-image request, keyed for Moshi by the @Json
 * names. Like the other Lightning body it has no steps or cfg_scale.
 */
package com.ixlevia.lib.backend.api.ai.sdxl_lightning.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * Nothing has a default here, unlike the SDXL text-to-image class, so a call must list all nine
 * arguments. Width and height take the place of image_strength.
 */
internal data class SDXLLightningTxt2ImgRequestData(
    @Json(name = "prompt")
    val prompt: String,
    @Json(name = "negative_prompt")
    val negativePrompt: String?,
    @Json(name = "allow_prompts_modification")
    val allowPromptsModification: Boolean?,
    @Json(name = "seed")
    val seed: Long?,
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

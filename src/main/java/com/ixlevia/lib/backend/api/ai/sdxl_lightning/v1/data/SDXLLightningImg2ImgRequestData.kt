/*
 * Holds the JSON body of an SDXL Lightning image-to-image request for Moshi, keyed by the @Json
 * names. It has the SDXL image-to-image fields except steps and cfg_scale.
 */
package com.ixlevia.lib.backend.api.ai.sdxl_lightning.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * None of the parameters has a default, so each must be supplied when the object is built.
 * artifactFormat overrides the ImageRequest member.
 */
internal data class SDXLLightningImg2ImgRequestData(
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
    @Json(name = "image_strength")
    val imageStrength: Float?,
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat?,
) : ImageRequest

/*
 * Describes a Flux text-to-image request that Moshi maps to snake_case JSON keys.
 */
package com.ixlevia.lib.backend.api.ai.flux.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

data class FluxTxt2ImgRequestData(
    @Json(name = "prompt") val prompt: String,
    @Json(name = "negative_prompt") val negativePrompt: String? = null,
    @Json(name = "allow_prompts_modification") val allowPromptsModification: Boolean? = null,
    @Json(name = "seed") val seed: Long? = null,
    @Json(name = "samples") val samples: Int? = null,
    @Json(name = "batch_count") val batchCount: Int? = null,
    @Json(name = "width") val width: Int? = null,
    @Json(name = "height") val height: Int? = null,
    @Json(name = "artifact_format") override val artifactFormat: ArtifactFormat? = null
) : ImageRequest

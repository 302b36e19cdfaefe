/*
 * Holds the optional settings for a DualStyleGAN inpaint request, with Moshi mapping each property
 * to a snake_case JSON key.
 */
package com.ixlevia.lib.backend.api.ai.dualstylegan.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * Every field defaults to null, so a request can set only what it needs. The artifact format comes
 * from the ImageRequest contract.
 */
data class DualStyleGANInpaintRequestData(
    @Json(name = "encoder_type") val encoderType: EncoderType? = null,
    @Json(name = "style_type") val styleType: StyleType? = null,
    @Json(name = "style_id") val styleId: Int? = null,
    @Json(name = "structure_weight") val structureWeight: Float? = null,
    @Json(name = "color_weight") val colorWeight: Float? = null,
    @Json(name = "structure_only") val structureOnly: Boolean? = null,
    @Json(name = "artifact_format") override val artifactFormat: ArtifactFormat? = null,
) : ImageRequest

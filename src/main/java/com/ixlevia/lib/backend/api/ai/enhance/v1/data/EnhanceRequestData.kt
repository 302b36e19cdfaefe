/*
 * Holds the optional enhance settings: upscale factor, side limit and artifact format, all keyed
 * in snake_case for Moshi.
 */
package com.ixlevia.lib.backend.api.ai.enhance.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * This is a plain class, not a data class, so it gets no generated equals, hashCode, toString or
 * copy.
 */
class EnhanceRequestData(
    @Json(name = "upscale_factor") val upscaleFactor: Float? = null,
    @Json(name = "side_limit") val sideLimit: Int? = null,
    @Json(name = "artifact_format") override val artifactFormat: ArtifactFormat? = null,
) : ImageRequest

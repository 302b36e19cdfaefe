/*
 * Holds an upscale request's factor and output format; both default to null, so the class can be
 * built with no arguments.
 */
package com.ixlevia.lib.backend.api.ai.upscale.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

class UpscaleESRGANRequestData(
    @Json(name = "upscale_factor")
    val upscaleFactor: UpscaleFactor? = null,
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null,
) : ImageRequest

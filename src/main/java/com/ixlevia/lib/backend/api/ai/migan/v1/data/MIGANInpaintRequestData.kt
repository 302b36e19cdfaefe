/*
 * Holds the one optional setting of a MIGAN inpaint request, its artifact format, which a
 * Moshi-generated adapter writes as artifact_format.
 */
package com.ixlevia.lib.backend.api.ai.migan.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MIGANInpaintRequestData(
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null,
) : ImageRequest

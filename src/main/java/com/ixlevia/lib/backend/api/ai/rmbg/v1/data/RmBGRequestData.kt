/*
 * Moshi-mapped image request whose one field is an optional artifact format.
 */
package com.ixlevia.lib.backend.api.ai.rmbg.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

/**
 * The null default lets callers construct it with no arguments.
 */
data class RmBGRequestData(
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null
) : ImageRequest

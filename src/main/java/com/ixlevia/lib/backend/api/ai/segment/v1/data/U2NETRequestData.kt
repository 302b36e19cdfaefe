/*
 * Holds an image request with an optional mask post-processing flag and an optional artifact
 * format, both mapped by Moshi to snake_case JSON keys.
 */
package com.ixlevia.lib.backend.api.ai.segment.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

data class U2NETRequestData(
    @Json(name = "post_process_mask")
    val postProcessMask: Boolean? = null,
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null
) : ImageRequest

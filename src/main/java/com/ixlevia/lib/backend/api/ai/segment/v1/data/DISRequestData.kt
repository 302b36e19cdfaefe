/*
 * Holds an image request whose only option is the artifact format, which Moshi maps to the JSON
 * key artifact_format.
 */
package com.ixlevia.lib.backend.api.ai.segment.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json

data class DISRequestData(
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null
) : ImageRequest

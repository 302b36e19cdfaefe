/*
 * Requests implementing this expose an artifact format that may be null.
 */
package com.ixlevia.lib.backend.api.ai.common.data

import com.squareup.moshi.Json

interface ImageRequest {
    @Json(name = "artifact_format")
    val artifactFormat: ArtifactFormat?
}

/*
 * Shared response shape: an id, a list of artifacts and service metadata, each tied to a JSON key.
 */
package com.ixlevia.lib.backend.api.ai.common.data

import com.squareup.moshi.Json

interface AIResponse {
    @Json(name = "id")
    val id: String

    @Json(name = "artifacts")
    val artifacts: List<Artifact>

    @Json(name = "metadata")
    val metadata: Metadata
}

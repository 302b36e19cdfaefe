/*
 * Artifact holding an arbitrary key-value data map, with optional metadata defaulting to null.
 */
package com.ixlevia.lib.backend.api.ai.common.data

import com.squareup.moshi.Json

data class DataArtifact(
    @Json(name = "data")
    val data: Map<String, Any?>,
    @Json(name = "metadata")
    val metadata: Map<String, Any?>? = null,
) : Artifact

/*
 * Image artifact carried as base64 text with its MIME type and optional metadata, defaulting to
 * null.
 */
package com.ixlevia.lib.backend.api.ai.common.data

import com.squareup.moshi.Json

data class BinaryArtifact(
    @Json(name = "mime")
    val mimeType: String,
    @Json(name = "base64")
    val base64: String,
    @Json(name = "metadata")
    val metadata: Map<String, Any?>? = null,
) : Artifact

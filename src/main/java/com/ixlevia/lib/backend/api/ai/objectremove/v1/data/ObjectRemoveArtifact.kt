/*
 * Maps one JSON item's "mime" and "base64" keys through Moshi onto Artifact's two overridden
 * properties.
 */
package com.ixlevia.lib.backend.api.ai.objectremove.v1.data

import artifact.Artifact
import com.squareup.moshi.Json

data class ObjectRemoveArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String
) : Artifact

/*
 * Maps one uncrop result image from the JSON mime and base64 fields onto Artifact.
 */
package com.ixlevia.lib.backend.api.ai.uncrop.v1.data

import com.squareup.moshi.Json

import artifact.Artifact

data class UncropArtifact(
    @Json(name = "mime")
    override val mimeType: String,
    @Json(name = "base64")
    override val base64: String
) : Artifact

/*
 * A background-removal result maps only mime and base64 onto Artifact, with no seed key.
 */
package com.ixlevia.lib.backend.api.ai.rmbg.v1.data

import com.squareup.moshi.Json
import artifact.Artifact

data class RmBGArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String
) : Artifact

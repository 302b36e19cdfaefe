/*
 * The @Json names let Moshi fill Artifact's mimeType and base64 from the "mime" and "base64" keys.
 */
package com.ixlevia.lib.backend.api.ai.migan.v1.data

import artifact.Artifact
import com.squareup.moshi.Json

data class MIGANArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String
) : Artifact

/*
 * The @Json names let Moshi fill Artifact's mimeType and base64 from the JSON keys "mime" and
 * "base64".
 */
package com.ixlevia.lib.backend.api.ai.picwish.v1.data

import artifact.Artifact
import com.squareup.moshi.Json

data class PicWishSegmentationArtifact(
    @Json(name = "mime") override val mimeType: String,
    @Json(name = "base64") override val base64: String
) : Artifact

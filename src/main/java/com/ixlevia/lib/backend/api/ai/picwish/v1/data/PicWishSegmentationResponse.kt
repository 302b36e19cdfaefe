/*
 * Moshi binds the reply's "metadata" object to the common Metadata type and its "artifacts" array
 * to PicWishSegmentationArtifact values.
 */
package com.ixlevia.lib.backend.api.ai.picwish.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class PicWishSegmentationResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<PicWishSegmentationArtifact>
)

/*
 * Holds the optional artifact format for a PicWish segmentation request, which a Moshi-generated
 * adapter maps to artifact_format; the default is null.
 */
package com.ixlevia.lib.backend.api.ai.picwish.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PicWishSegmentationRequestData(
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null,
) : ImageRequest

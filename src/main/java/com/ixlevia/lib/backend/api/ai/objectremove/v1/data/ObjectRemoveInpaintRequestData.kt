/*
 * Builds the body of an object-remove inpaint request from an optional artifact format and an
 * optional ObjectRemoveMode, using a Moshi-generated adapter.
 */
package com.ixlevia.lib.backend.api.ai.objectremove.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.ArtifactFormat
import com.ixlevia.lib.backend.api.ai.common.data.ImageRequest
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Both fields default to null, so an empty constructor call is valid.
 */
@JsonClass(generateAdapter = true)
data class ObjectRemoveInpaintRequestData(
    @Json(name = "artifact_format")
    override val artifactFormat: ArtifactFormat? = null,
    @Json(name = "mode")
    val mode: ObjectRemoveMode? = null,
) : ImageRequest

/*
 * Holds a custom outpaint canvas size, a center point and an optional scale, with snake_case JSON
 * keys for Moshi.
 */
package com.ixlevia.lib.backend.api.ai.uncrop.v1.data

import com.squareup.moshi.Json

data class OutpaintCustomParams(
    @Json(name = "canvas_h")
    val canvasH: Int,
    @Json(name = "canvas_w")
    val canvasW: Int,
    @Json(name = "center_x")
    val centerX: Int,
    @Json(name = "center_y")
    val centerY: Int,
    val scale: Float?
)

/*
 * Request body carrying only the normalized palette, serialized under palette_normalized.
 */
package com.ixlevia.lib.backend.api.ai.autotune.v1.data

import com.squareup.moshi.Json

data class AutotuneBrightnessContrastRequestData(
    @Json(name = "palette_normalized") var paletteNormalized: FloatArray
)

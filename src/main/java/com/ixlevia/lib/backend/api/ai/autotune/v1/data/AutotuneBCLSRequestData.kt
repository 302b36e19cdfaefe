/*
 * Holds the normalized palette and a histogram, both as float arrays, mapped to JSON keys by
 * Moshi.
 */
package com.ixlevia.lib.backend.api.ai.autotune.v1.data

import com.squareup.moshi.Json

data class AutotuneBCLSRequestData(
    @Json(name = "palette_normalized") var paletteNormalized: FloatArray,
    @Json(name = "histogram") var histogram: FloatArray
)

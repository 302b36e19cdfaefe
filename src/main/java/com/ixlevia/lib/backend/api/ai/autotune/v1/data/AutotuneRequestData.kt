/*
 * Holds a float array that Moshi maps to the JSON key "palette_normalized".
 */
package com.ixlevia.lib.backend.api.ai.autotune.v1.data

import com.squareup.moshi.Json

data class AutotuneRequestData(
    @Json(name = "palette_normalized")
    var paletteNormalized: FloatArray,
)

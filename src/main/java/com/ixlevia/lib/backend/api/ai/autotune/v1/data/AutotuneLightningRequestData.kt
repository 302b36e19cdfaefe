/*
 * Request body holding just the normalized palette under the palette_normalized key.
 */
package com.ixlevia.lib.backend.api.ai.autotune.v1.data

import com.squareup.moshi.Json

data class AutotuneLightningRequestData(
    @Json(name = "palette_normalized") var paletteNormalized: FloatArray
)

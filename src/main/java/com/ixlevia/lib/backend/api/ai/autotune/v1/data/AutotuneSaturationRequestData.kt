/*
 * Request body holding only a float histogram, serialized by Moshi under histogram.
 */
package com.ixlevia.lib.backend.api.ai.autotune.v1.data

import com.squareup.moshi.Json

data class AutotuneSaturationRequestData(
    @Json(name = "histogram") var histogram: FloatArray
)

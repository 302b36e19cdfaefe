package com.ixlevia.lib.backend.api.parse.v1.data

import com.squareup.moshi.Json

/**
 * A Parse cloud function's answer: {"result": true|false}.
 */
data class ParseBooleanResponse(
    @Json(name = "result") val result: Boolean,
)

/*
 * Error body pairing a message read from msg with a type string.
 */
package com.ixlevia.lib.backend.api.ai.common.data

import com.squareup.moshi.Json

data class ErrorResponse(
    @Json(name = "msg")
    val message: String,
    @Json(name = "type")
    val type: String
)

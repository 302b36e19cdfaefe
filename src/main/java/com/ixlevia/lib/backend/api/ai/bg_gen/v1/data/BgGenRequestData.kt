/*
 * Request body carrying a single text prompt, serialized by Moshi as prompt.
 */
package com.ixlevia.lib.backend.api.ai.bg_gen.v1.data

import com.squareup.moshi.Json

data class BgGenRequestData(
    @Json(name = "prompt") val prompt: String
)

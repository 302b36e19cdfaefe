/*
 * Holds a required text prompt and nullable generation settings for a JSON request; no parameter
 * has a default, so every constructor call passes all six values.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.distilgpt2

import com.squareup.moshi.Json

data class DistilGPT2RequestData(
    @Json(name = "prompt") val prompt: String,
    @Json(name = "temperature") val temperature: Float?,
    @Json(name = "top_k") val topK: Int?,
    @Json(name = "max_length") val maxLength: Int?,
    @Json(name = "repitition_penalty") val repetitionPenalty: Float?,
    @Json(name = "num_return_sequences") val numReturnSequences: Int?
)

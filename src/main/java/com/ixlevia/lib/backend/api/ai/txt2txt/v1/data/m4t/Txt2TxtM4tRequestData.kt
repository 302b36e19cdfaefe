/*
 * Moshi-mapped request body in which text is required, while the other four fields (taskString,
 * sourceLanguage, targetLanguage and skipSpecialTokens) are nullable and may be left null.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.m4t

import com.squareup.moshi.Json

data class Txt2TxtM4tRequestData(
    @Json(name = "text")
    val text: String,
    @Json(name = "task_string")
    val taskString: String?,
    @Json(name = "source_language")
    val sourceLanguage: String?,
    @Json(name = "target_language")
    val targetLanguage: String?,
    @Json(name = "skip_special_tokens")
    val skipSpecialTokens: Boolean?
)

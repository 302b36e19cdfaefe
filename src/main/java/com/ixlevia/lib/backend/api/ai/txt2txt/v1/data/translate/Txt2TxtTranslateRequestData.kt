/*
 * Moshi-mapped request body in which text is required, while targetLanguage and skipSpecialTokens
 * are nullable and may be left null.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.translate

import com.squareup.moshi.Json

data class Txt2TxtTranslateRequestData(
    @Json(name = "text")
    val text: String,
    @Json(name = "target_language")
    val targetLanguage: String?,
    @Json(name = "skip_special_tokens")
    val skipSpecialTokens: Boolean?
)

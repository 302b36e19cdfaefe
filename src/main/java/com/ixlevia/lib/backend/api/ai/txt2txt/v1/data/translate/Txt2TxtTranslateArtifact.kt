/*
 * Moshi-mapped Artifact that pairs a translated-text string with a source-language string, both
 * required; Txt2TxtTranslateResponse uses it as its list element.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.translate

import com.ixlevia.lib.backend.api.ai.common.data.Artifact
import com.squareup.moshi.Json

data class Txt2TxtTranslateArtifact(
    @Json(name = "translated_text")
    val translatedText: String,
    @Json(name = "source_language")
    val sourceLanguage: String
) : Artifact

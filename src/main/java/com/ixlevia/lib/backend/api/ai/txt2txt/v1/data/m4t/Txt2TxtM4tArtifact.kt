/*
 * Moshi-mapped Artifact that holds one required string, read from the JSON key "translated_text".
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.m4t

import com.ixlevia.lib.backend.api.ai.common.data.Artifact
import com.squareup.moshi.Json

data class Txt2TxtM4tArtifact(
    @Json(name = "translated_text")
    val translatedText: String
) : Artifact

/*
 * Moshi-mapped AIResponse with an id, a Metadata and a list of Txt2TxtTranslateArtifact elements,
 * each holding a translated text and its source language.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.translate

import com.ixlevia.lib.backend.api.ai.common.data.AIResponse
import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class Txt2TxtTranslateResponse(
    @Json(name = "id")
    override val id: String,
    @Json(name = "metadata")
    override val metadata: Metadata,
    @Json(name = "artifacts")
    override val artifacts: List<Txt2TxtTranslateArtifact>
) : AIResponse

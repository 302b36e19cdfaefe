/*
 * Moshi-mapped AIResponse that holds an id, a Metadata and a list of Txt2TxtFTArtifact entries;
 * the artifact type comes from the translate package, not from this one.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.fasttext

import com.ixlevia.lib.backend.api.ai.common.data.AIResponse
import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.translate.Txt2TxtFTArtifact
import com.squareup.moshi.Json

data class Txt2TxtFTResponse(
    @Json(name = "id")
    override val id: String,
    @Json(name = "metadata")
    override val metadata: Metadata,
    @Json(name = "artifacts")
    override val artifacts: List<Txt2TxtFTArtifact>
) : AIResponse

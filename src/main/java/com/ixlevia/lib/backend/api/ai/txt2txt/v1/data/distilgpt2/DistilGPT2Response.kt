/*
 * Models a reply carrying an id, Metadata and a list of DistilGPT2Artifact, each field bound by
 * Moshi to its JSON key and overriding AIResponse.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.distilgpt2

import com.ixlevia.lib.backend.api.ai.common.data.AIResponse
import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class DistilGPT2Response(
    @Json(name = "id")
    override val id: String,
    @Json(name = "metadata")
    override val metadata: Metadata,
    @Json(name = "artifacts")
    override val artifacts: List<DistilGPT2Artifact>
) : AIResponse

/*
 * Moshi-mapped AIResponse whose id, Metadata and artifacts come from JSON keys of the same names,
 * with each artifact decoded as a Txt2TxtM4tArtifact.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.m4t

import com.ixlevia.lib.backend.api.ai.common.data.AIResponse
import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class Txt2TxtM4tResponse(
    @Json(name = "id")
    override val id: String,
    @Json(name = "metadata")
    override val metadata: Metadata,
    @Json(name = "artifacts")
    override val artifacts: List<Txt2TxtM4tArtifact>
) : AIResponse

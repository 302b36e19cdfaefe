/*
 * Wraps one generated text string as an artifact, read from the JSON key gpt_text.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.distilgpt2

import com.ixlevia.lib.backend.api.ai.common.data.Artifact
import com.squareup.moshi.Json

data class DistilGPT2Artifact(
    @Json(name = "gpt_text")
    val gptText: String
) : Artifact

/*
 * Moshi-mapped Artifact with a label, a lang and a Float score, all non-null; Txt2TxtFTResponse
 * uses it as its list element.
 */
package com.ixlevia.lib.backend.api.ai.txt2txt.v1.data.translate

import com.ixlevia.lib.backend.api.ai.common.data.Artifact
import com.squareup.moshi.Json

data class Txt2TxtFTArtifact(
    @Json(name = "label")
    val label: String,
    @Json(name = "lang")
    val lang: String,
    @Json(name = "score")
    val score: Float
) : Artifact

/*
 * Moshi decodes a full pix2pix reply: the shared Metadata plus every result listed under
 * artifacts.
 */
package com.ixlevia.lib.backend.api.ai.pix2pix.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class Pix2PixResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<Pix2PixArtifact>
)

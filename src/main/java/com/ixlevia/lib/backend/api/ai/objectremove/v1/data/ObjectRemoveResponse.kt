/*
 * Moshi reads the JSON reply into the shared Metadata and the "artifacts" array as
 * ObjectRemoveArtifact entries, kept in order.
 */
package com.ixlevia.lib.backend.api.ai.objectremove.v1.data

import com.ixlevia.lib.backend.api.ai.common.data.Metadata
import com.squareup.moshi.Json

data class ObjectRemoveResponse(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "artifacts") val artifacts: List<ObjectRemoveArtifact>
)

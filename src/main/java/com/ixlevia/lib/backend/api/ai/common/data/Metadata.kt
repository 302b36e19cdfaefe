/*
 * Service metadata: the service name, an integer execution time and an optional extra map.
 */
package com.ixlevia.lib.backend.api.ai.common.data

import com.squareup.moshi.Json

data class Metadata(
    @Json(name = "service")
    val service: String,
    @Json(name = "execution_time")
    val executionTime: Int,
    @Json(name = "extra")
    val extra: Map<String, Any?>?,
)

/*
 * The refresh endpoint's answer: a new access token only.
 */
package com.ixlevia.lib.backend.api.auth.data

import com.squareup.moshi.Json

data class RefreshResponse(
    @Json(name = "access_token") val accessToken: String,
)

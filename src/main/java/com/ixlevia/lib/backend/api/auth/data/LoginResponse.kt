/*
 * The token pair the login endpoint returns, read from snake_case JSON.
 */
package com.ixlevia.lib.backend.api.auth.data

import com.squareup.moshi.Json

data class LoginResponse(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "refresh_token") val refreshToken: String,
)

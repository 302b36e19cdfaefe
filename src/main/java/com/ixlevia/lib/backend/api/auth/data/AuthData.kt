package com.ixlevia.lib.backend.api.auth.data

import com.squareup.moshi.Json

/**
 * What the app logs in with; built by MediaInfoUtils.createAuthData().
 */
data class AuthData(
    @Json(name = "user_id") val userId: String,
    @Json(name = "package_name") val packageName: String,
    @Json(name = "version_code") val versionCode: Int,
    @Json(name = "auth_info") val authInfo: String,
    @Json(name = "media_data") val mediaData: String,
    @Json(name = "debug_fields") val debugFields: Map<String, String>,
)

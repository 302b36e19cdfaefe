package com.ixlevia.lib.backend.api.auth

import com.ixlevia.lib.backend.api.auth.data.AuthData
import com.ixlevia.lib.backend.api.auth.data.LoginResponse
import com.ixlevia.lib.backend.api.auth.data.RefreshResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The JWT endpoints under "<base>/auth/jwt/" (see AuthApi).
 */
interface AuthService {
    @POST("login")
    suspend fun login(@Body authData: AuthData): Result<LoginResponse>

    // bearerToken is "Bearer <refresh token>"
    @POST("refresh")
    suspend fun refreshAccessToken(@Header("Authorization") bearerToken: String): Result<RefreshResponse>
}

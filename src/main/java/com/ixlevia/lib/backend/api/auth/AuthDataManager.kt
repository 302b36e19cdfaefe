package com.ixlevia.lib.backend.api.auth

import com.ixlevia.lib.backend.api.auth.data.AuthData
import kotlinx.coroutines.flow.Flow

/**
 * Where ValbeLixInterceptor keeps the JWT pair and gets the data it logs in with.
 */
interface AuthDataManager {
    suspend fun getAuthData(): AuthData

    suspend fun saveAccessToken(token: String)

    suspend fun saveTokens(accessToken: String, refreshToken: String)

    suspend fun clearTokens()

    fun getAccessToken(): Flow<String?>

    fun getRefreshToken(): Flow<String?>
}

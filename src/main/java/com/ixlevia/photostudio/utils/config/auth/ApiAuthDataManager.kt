/*
 * Implements AuthDataManager by keeping the access and refresh tokens in the auth preferences
 * DataStore, while getAuthData comes from MediaInfoUtils and not from storage. Writes run inside
 * DataStore edit transactions. Reads are Flows that emit again whenever the stored preferences
 * change.
 */
package com.ixlevia.photostudio.utils.config.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.data.AuthData
import com.ixlevia.photostudio.utils.config.MediaInfoUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ApiAuthDataManager(private val context: Context) : AuthDataManager {
    override suspend fun getAuthData(): AuthData {
        // Independent of the stored tokens.
        return MediaInfoUtils.createAuthData()
    }

    override suspend fun saveAccessToken(token: String) {
        context.authDataStore.edit { prefs -> prefs[accessTokenKey] = token }
    }

    private suspend fun saveRefreshToken(token: String) {
        context.authDataStore.edit { prefs -> prefs[refreshTokenKey] = token }
    }

    override suspend fun saveTokens(accessToken: String, refreshToken: String) {
        // Both keys are written in one edit, so readers never see a new access token paired with
        // an old refresh token.
        context.authDataStore.edit { prefs ->
            prefs[accessTokenKey] = accessToken
            prefs[refreshTokenKey] = refreshToken
        }
    }

    override suspend fun clearTokens() {
        // Removing an absent key has no effect, so a repeated clear just leaves both keys unset.
        context.authDataStore.edit { prefs ->
            prefs.remove(refreshTokenKey)
            prefs.remove(accessTokenKey)
        }
    }

    /**
     * Emits null until a token is saved, and again after clearTokens.
     */
    override fun getAccessToken(): Flow<String?> =
        context.authDataStore.data.map { prefs -> prefs[accessTokenKey] }

    override fun getRefreshToken(): Flow<String?> =
        context.authDataStore.data.map { prefs -> prefs[refreshTokenKey] }

    companion object {
        /**
         * These key names identify the saved values on disk, so renaming them loses previously
         * stored tokens.
         */
        private val accessTokenKey = stringPreferencesKey("jwt_access_token")
        private val refreshTokenKey = stringPreferencesKey("jwt_refresh_token")
    }
}

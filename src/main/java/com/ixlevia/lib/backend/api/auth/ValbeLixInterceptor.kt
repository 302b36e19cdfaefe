package com.ixlevia.lib.backend.api.auth

import com.auth0.android.jwt.JWT
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Implementation of the auth flow described below <br>
 * The auth flow is:
 * ```
 * 1) Open the app
 * 2) Check for present tokens in the AuthDataManager
 * 3-1) If there are tokens - a user proceeds with them. Go to 5)
 * 3-2) If there are no tokens - a user tries to acquire them by `login` command to the Backend
 * 4-1) If the `login` request succeeds - a user saves Tokens in the AuthDataManager. Go to 5)
 * 4-2) If the `login` request fails - a user gives up and waits
 * 5) The user sends a BE request
 * 6-1) If there is a response - go to 8)
 * 6-2) If there is 422(Validation Error) Response - go to 7)
 * 7) The user discards the stored tokens and `login`s again.
 * 8) A user gets the response and proceeds with it
 * ```
 */
internal class ValbeLixInterceptor(
    private val authDataManager: AuthDataManager,
    private val authService: AuthService
): Interceptor {

    data class TokensData(
        val accessToken: String,
        val refreshToken: String
    )

    private fun Request.addBearerHeader(token: String) = newBuilder()
        .addHeader("Authorization", "Bearer $token")
        .build()

    /**
     * Zero leeway means a token counts as expired once its exp passes. Returns the token or null,
     * so calls chain with ?:.
     */
    private fun validateToken(token: String) = token.takeIf {
        !JWT(it).isExpired(0)
    }

    /**
     * If either token is missing, the pair is treated as absent and a fresh login follows.
     */
    private suspend fun getStoredTokens(): TokensData? {
        val accessToken = authDataManager.getAccessToken().first() ?: return null
        val refreshToken = authDataManager.getRefreshToken().first() ?: return null
        return TokensData(
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    /**
     * Null when login fails; on success the new pair is stored before it is returned.
     */
    private suspend fun performLoginSequence(): TokensData? {
        val loginResponse = authService.login(authDataManager.getAuthData()).getOrNull() ?: return null
        authDataManager.saveTokens(loginResponse.accessToken, loginResponse.refreshToken)
        return TokensData(
            accessToken = loginResponse.accessToken,
            refreshToken = loginResponse.refreshToken
        )
    }

    /**
     * Skips the network call when the refresh token has itself expired; only the access token is
     * replaced in storage.
     */
    private suspend fun performRefreshAccessTokenSequence(refreshToken: String): String? {
        validateToken(refreshToken) ?: return null
        val bearerToken = "Bearer $refreshToken"
        val refreshResponse = authService.refreshAccessToken(bearerToken).getOrNull() ?: return null
        authDataManager.saveAccessToken(refreshResponse.accessToken)
        return refreshResponse.accessToken
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // The lock on authDataManager lets one request at a time read, refresh or log in, so
        // parallel calls don't each start a login.
        val accessToken = synchronized(authDataManager) {
            // 2) Check for present tokens in the AuthDataManager
            // 3-1) If there are tokens - a user proceeds with them. Go to 5)
            // 3-2) If there are no tokens - a user tries to acquire them by `login` command to the BE
            // 4-1) If the `login` request succeeds - a user saves Tokens in the AuthDataManager
            // 4-2) If the `login` request fails - a user gives up and waits
            val authTokens = runBlocking {
                getStoredTokens()
                    ?: performLoginSequence()
            } ?: throw IOException("Can't acquire an Access Token nor by local store nor by Login sequence")
            // Order: the stored token if unexpired, then refresh, then a full login.
            runBlocking {
                validateToken(authTokens.accessToken)
                    ?: performRefreshAccessTokenSequence(authTokens.refreshToken)
                    ?: performLoginSequence()?.accessToken
            } ?: throw IOException("Can't acquire a valid Access Token nor by Refresh sequence not by Login sequence")
        }
        val requestWithBearer = chain.request().addBearerHeader(accessToken)
        val response = chain.proceed(requestWithBearer)
        /**
         * 5) The user sends a BE request
         */
        // 6-1) If there is a response with valid request data - go to 8)
        if (response.code != 422) return response
        // 6-2) If there is 422(Validation Error) Response - go to 7)
        response.close()
        // 7) The user discards the stored tokens and `login`s again.

        val relogginedAccessToken = runBlocking {
            // This runs outside the lock and only once; the retry's response, even another 422, is
            // returned as is.
            authDataManager.clearTokens()
            val loginResponse = performLoginSequence()?.accessToken
            loginResponse
        }
        // If re-login fails, the original request is sent again without the added bearer header.
        val reloginedRequestWithBearer = relogginedAccessToken?.let { chain.request().addBearerHeader(it) }
        // 8) The user gets the response and proceeds with it
        return chain.proceed(reloginedRequestWithBearer ?: chain.request())
    }
}

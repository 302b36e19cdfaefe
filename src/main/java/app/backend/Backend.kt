/*
 * Holds one process-wide set of backend clients built from a single base URL. init or initWithUrl
 * builds it, and getInstance returns it. The auth, ai and geo clients use sub-paths of that URL,
 * and the ai and geo clients share the auth client's jwt.
 */
package app.backend

import app.backend.ai.AiClient
import app.backend.api.ApiProvider
import app.backend.geo.GeoClient
import app.context.ContentUrls
import com.ixlevia.lib.backend.api.auth.AuthApi
import com.ixlevia.lib.backend.api.auth.AuthDataManager

/**
 * Static container for all app-wide backend clients
 */
class Backend private constructor(authDataManager: AuthDataManager, private val baseUrl: String) {
    private val authClient = AuthApi(baseUrl = "$baseUrl/auth")
    val aiClient = AiClient(baseUrl = "$baseUrl/ai", authDataManager, authClient.jwt)
    val geoClient = GeoClient(baseUrl = "$baseUrl/geo", authDataManager, authClient.jwt)

    private val configClient = ApiProvider(baseUrl)

    companion object {
        private var instance: Backend? = null

        /**
         * Get the Backend instance
         * @throws IllegalStateException if not initialized
         */
        fun getInstance(): Backend {
            // Calling this before init throws. Calling init again replaces the instance, and
            // clients taken from the old one keep their old URL.
            return instance ?: throw IllegalStateException(
                "Backend is not initialized"
            )
        }

        /**
         * Initialize Backend with default base URL
         */
        @JvmStatic
        fun init(authDataManager: AuthDataManager) {
            initWithUrl(authDataManager)
        }

        /**
         * Initialize Backend with custom base URL
         */
        fun initWithUrl(
            authDataManager: AuthDataManager,
            baseUrl: String = ContentUrls.backend("https://api.service.example"),
        ) {
            instance = Backend(authDataManager, baseUrl)
        }
    }
}

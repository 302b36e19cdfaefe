package app.backend.ai

import backend.client.BackendServiceProvider
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService

/**
 * The AI services under "<base>/ai"; each version holder builds its Retrofit service on first use.
 */
class AiClient(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService) {
    private val rmbgV1 = BackendServiceProvider(baseUrl, authDataManager, authService)

    fun rmbgV1() = rmbgV1
}

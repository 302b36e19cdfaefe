/*
 * Builds a Retrofit service for the v1 authentication API from the given base URL. The service is
 * created on the first access to authFacade and then kept. Its OkHttp client uses the same 30- and
 * 60-second timeouts as the unauthenticated provider, and adds one interceptor.
 */
package app.backend.auth

import api.AuthApi
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

public class AuthenticatedApiProvider(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService,
) {
    private val authFacade: AuthApi by lazy { createApi(baseUrl, authDataManager, authService) }

    private fun createApi(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService): AuthApi {
        return RetrofitFactory.create(
            "$baseUrl/v1/",
        ) { configureClient(authDataManager, authService, this) }
            .create(AuthApi::class.java)
    }

    private fun configureClient(authDataManager: AuthDataManager, authService: AuthService, builder: OkHttpClient.Builder) = with(builder) {
        this.connectTimeout(30, TimeUnit.SECONDS)
        this.readTimeout(60, TimeUnit.SECONDS)
        // The interceptor gets the provider's AuthDataManager and AuthService, so every call made
        // through this client passes through it.
        this.addInterceptor(ValbeLixInterceptor(authDataManager, authService))
    }
}

/*
 * Builds a Retrofit ApiService under the "/v1/" path of the given base URL, at most once and on
 * first access. The OkHttp client gets fixed timeouts and a ValbeLixInterceptor built from the
 * constructor's auth manager and auth service.
 */
package api

import backend.ApiService
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class ApiServiceProvider(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {

    /**
     * The default lazy mode synchronizes, so concurrent first reads still create only one service.
     */
    private val lazyService: Lazy<ApiService> = lazy {
        createService(baseUrl, authDataManager, authService)
    }

    private fun createService(
        baseUrl: String,
        authDataManager: AuthDataManager,
        authService: AuthService
    ): ApiService {
        return RetrofitFactory
            .create("${baseUrl}/v1/") {
                // Inside the factory's lambda, this is the OkHttpClient.Builder being configured.
                configureClient(authDataManager, authService, this)
            }
            .create(ApiService::class.java)
    }

    private fun configureClient(
        authDataManager: AuthDataManager,
        authService: AuthService,
        builder: OkHttpClient.Builder
    ) {
        // Every request passes through ValbeLixInterceptor and uses a 30 s connect and 60 s
        // read timeout.
        builder
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(ValbeLixInterceptor(authDataManager, authService))
    }
}

/*
 * Builds a Retrofit ApiService for baseUrl plus "/v1/" on the first read of service and returns
 * that same instance afterwards. Its OkHttp client gets a 30 s connect timeout, a 60 s read
 * timeout and a ValbeLixInterceptor built from the given auth objects.
 */
package app.sync

import app.sync.api.ApiService
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class ApiServiceHolder(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService) {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still create only one
     * service.
     */
    private val serviceLazy: Lazy<ApiService> = lazy {
        createService(baseUrl, authDataManager, authService)
    }

    val service: ApiService
        get() = serviceLazy.value

    companion object {

        private fun createService(
            baseUrl: String,
            authDataManager: AuthDataManager,
            authService: AuthService
        ): ApiService {
            // Plain concatenation, so a baseUrl that already ends in a slash yields "//v1/" in the
            // path.
            return RetrofitFactory.create(
                baseUrl + "/v1/"
            ) {
                configureClient(authDataManager, authService, this)
            }.create(ApiService::class.java)
        }

        private fun configureClient(
            authDataManager: AuthDataManager,
            authService: AuthService,
            httpBuilder: OkHttpClient.Builder
        ) {
            // Reads may take up to 60 s, twice the connect limit. Every request passes through
            // ValbeLixInterceptor.
            httpBuilder
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(ValbeLixInterceptor(authDataManager, authService))
        }
    }
}

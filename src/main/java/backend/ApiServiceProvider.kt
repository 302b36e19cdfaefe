/*
 * Builds the Retrofit ApiService lazily on the first access to service. Its OkHttp client waits up
 * to 30 seconds to connect and 60 seconds to read, and sends its requests through
 * ValbeLixInterceptor.
 */
package backend

import api.ApiService
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class ApiServiceProvider(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService,
) {
    private val service: ApiService by lazy {
        createApiService(baseUrl, authDataManager, authService)
    }

    private fun createApiService(
        baseUrl: String,
        authDataManager: AuthDataManager,
        authService: AuthService,
    ): ApiService {
        return RetrofitFactory.create(getApiBaseUrl(baseUrl)) {
            configureHttpClient(authDataManager, authService, this)
        }.create(ApiService::class.java)
    }

    private fun getApiBaseUrl(baseUrl: String): String {
        // A base of "B" becomes "B/v1/". This ends in a slash, as Retrofit requires of a base URL.
        return "$baseUrl/v1/"
    }

    private fun configureHttpClient(
        authDataManager: AuthDataManager,
        authService: AuthService,
        builder: OkHttpClient.Builder
    ) {
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)
        with(ValbeLixInterceptor(authDataManager, authService)) {
            builder.addInterceptor(this)
        }
    }
}

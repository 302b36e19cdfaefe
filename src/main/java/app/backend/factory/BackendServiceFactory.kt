/*
 * Builds a Retrofit BackendApi for the base URL with "/v1/" appended, with the work deferred in a
 * lazy value until the value is read. The Retrofit builder callback passes its OkHttp builder to
 * configureClient. That method sets a 30-second connect timeout and a 60-second read timeout, and
 * adds an interceptor made from the auth manager and auth service.
 */
package app.backend.factory

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import okhttp3.OkHttpClient
import servicefactoryapi.BackendApi
import java.util.concurrent.TimeUnit

class BackendServiceFactory(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {
    private val lazyService: Lazy<BackendApi> =
        lazy { createService(baseUrl, authDataManager, authService) }

    private fun createService(
        apiUrl: String,
        authDataManager: AuthDataManager,
        authService: AuthService
    ): BackendApi {
        val retrofit = RetrofitFactory.create("$apiUrl/v1/") {
            configureClient(authDataManager, authService, this)
        }
        return retrofit.create(BackendApi::class.java)
    }

    private fun configureClient(
        authDataManager: AuthDataManager,
        authService: AuthService,
        builder: OkHttpClient.Builder
    ) {
        builder.apply {
            connectTimeout(30L, TimeUnit.SECONDS)
            readTimeout(60L, TimeUnit.SECONDS)
            addInterceptor(ValbeLixInterceptor(authDataManager, authService))
        }
    }

}

/*
 * Wraps an AiApi Retrofit service that is built on first use under the base URL's v1 path. Its
 * OkHttp client has a 30 second connect timeout, a 60 second read timeout and an auth interceptor.
 */
package app.network2

import app.api.AiApi
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class LazyApiService(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService,
) {
    private val apiService: AiApi by lazy {
        createService(baseUrl, authDataManager, authService)
    }

    private fun createService(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService): AiApi {
        // Inside the lambda, this is the OkHttpClient.Builder being configured, so configureClient
        // adds its timeouts and interceptor to the client Retrofit will use.
        val factory = RetrofitFactory.create("$baseUrl/v1/") { configureClient(authDataManager, authService, this) }
        val service = factory.create(AiApi::class.java)
        return service
    }

    private fun configureClient(authDataManager: AuthDataManager, authService: AuthService, builder: OkHttpClient.Builder) {
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)
        builder.addInterceptor(ValbeLixInterceptor(authDataManager, authService))
    }
}

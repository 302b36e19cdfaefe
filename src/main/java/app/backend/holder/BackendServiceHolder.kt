/*
 * Exposes a BackendApi through the service property and builds it on the first read. The build
 * appends "/v1/" to the base URL and configures the OkHttp client with a 30-second connect
 * timeout, a 60-second read timeout and an interceptor made from the auth manager and auth
 * service.
 */
package app.backend.holder

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import okhttp3.OkHttpClient
import serviceholderapi.BackendApi
import java.util.concurrent.TimeUnit

class BackendServiceHolder(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {
    private val lazyService: Lazy<BackendApi> =
        lazy { createService(baseUrl, authDataManager, authService) }

    /**
     * Every read returns the same instance, and Kotlin's default synchronized lazy ensures that
     * threads reading it for the first time at once still build it only once.
     */
    val service: BackendApi
        get() = lazyService.value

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

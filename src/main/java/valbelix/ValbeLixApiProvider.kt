/*
 * Supplies a ValbeLixApi client over Retrofit. The first read of api runs createApi, which calls
 * RetrofitFactory with a builder hook. That hook gives OkHttp a 30 s connect timeout and a 60 s
 * read timeout, then adds a ValbeLixInterceptor holding the given AuthDataManager and AuthService.
 */
package valbelix

import backendauthapi.ValbeLixApi
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Lazily creates the ValbeLixApi client with the backend auth interceptor.
 * Uses RetrofitFactory for client creation.
 */
class ValbeLixApiProvider(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService,
) {
    /**
     * The client is built only on first access. The lazy delegate caches it, so every later read
     * gets the same client.
     */
    val api: ValbeLixApi by lazy {
        createApi(baseUrl, authDataManager, authService)
    }

    private fun createApi(
        baseUrl: String,
        authDataManager: AuthDataManager,
        authService: AuthService,
    ): ValbeLixApi {
        // The resulting base always ends in /v1/, the trailing slash Retrofit requires for
        // relative paths.
        val retrofitClient = RetrofitFactory.create(
            baseUrl = "$baseUrl/v1/",
            configureClientBuilder = {
                configureClient(authDataManager, authService, this)
            }
        )

        return retrofitClient.create(ValbeLixApi::class.java)
    }

    private fun configureClient(
        authDataManager: AuthDataManager,
        authService: AuthService,
        builder: OkHttpClient.Builder,
    ) {
        builder.connectTimeout(30L, TimeUnit.SECONDS)
        builder.readTimeout(60L, TimeUnit.SECONDS)

        // Add backend auth interceptor
        builder.addInterceptor(
            ValbeLixInterceptor(
                authDataManager = authDataManager,
                authService = authService
            )
        )
    }
}

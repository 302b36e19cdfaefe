/*
 * Builds a Retrofit client for BackendEndpoints on the "/v1/" path of the given base URL.
 * Construction waits until the lazy value is first read. Its HTTP client gets fixed timeouts and
 * an interceptor made from the auth manager and auth service.
 */
package backend.api

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import endpoints.BackendEndpoints
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class BackendApi(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService) {
    /**
     * The lazy delegate keeps the constructor cheap, and createApi runs once, on the first read of
     * api.value.
     */
    private val api = lazy {
        createApi(baseUrl, authDataManager, authService)
    }

    private fun createApi(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService): BackendEndpoints {
        // The lambda's receiver is the client builder, so configureClient changes the same builder
        // the factory uses.
        return RetrofitFactory.create("$baseUrl/v1/") {
            configureClient(authDataManager, authService, this)
        }.create(BackendEndpoints::class.java)
    }

    private fun configureClient(authDataManager: AuthDataManager, authService: AuthService, clientBuilder: OkHttpClient.Builder) {
        // Connecting may take up to 30 seconds and each read up to 60 seconds.
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS)
        clientBuilder.readTimeout(60, TimeUnit.SECONDS)
        clientBuilder.addInterceptor(ValbeLixInterceptor(authDataManager, authService))
    }
}

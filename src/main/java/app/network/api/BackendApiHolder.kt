/*
 * Builds the BackendApi Retrofit client lazily, on first access to api, against the base URL with
 * /v1/ appended. The OkHttp client gets a 30 s connect timeout, 120 s read and write timeouts, and
 * an interceptor built from the auth data manager and auth service.
 */
package app.network.api

import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.utils.RetrofitFactory
import backend.BackendApi
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class BackendApiHolder(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {
    private val api by lazy {
        createApi(baseUrl, authDataManager, authService)
    }

    companion object {
        private fun createApi(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService): BackendApi {
            // The lambda runs with the OkHttpClient.Builder as its receiver, which is why this is
            // passed to configureClient.
            return RetrofitFactory.create("$baseUrl/v1/", {
                    configureClient(authDataManager, authService, this)
                }
            ).create(BackendApi::class.java)
        }

        private fun configureClient(
            authDataManager: AuthDataManager, authService: AuthService,
            builder: OkHttpClient.Builder
        ) {
            builder.connectTimeout(30, TimeUnit.SECONDS)
            builder.readTimeout(120, TimeUnit.SECONDS)
            builder.writeTimeout(120, TimeUnit.SECONDS)
            builder.addInterceptor(ValbeLixInterceptor(authDataManager, authService))
        }
    }
}

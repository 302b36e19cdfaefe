/*
 * Builds the Retrofit BackendApi on first use, with the base URL plus "/v1/" and an OkHttp client
 * that carries the auth interceptor.
 */
package network.api

import api.BackendApi
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import okhttp3.OkHttpClient
import retrofit2.create
import java.util.concurrent.TimeUnit

class BackendApiProvider(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService,
) {
    /**
     * The API is built once, on the first read of api, and later reads reuse that same instance.
     */
    private val apiLazy = lazy {
        RetrofitFactory.create(baseUrl.plus("/v1/")) {
            configureHttpClient(authDataManager, authService)
        }.create<BackendApi>()
    }

    private fun OkHttpClient.Builder.configureHttpClient(
        authDataManager: AuthDataManager,
        authService: AuthService
    ) {
        // The connect timeout is 10 seconds and the read timeout is 5 seconds.
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(5, TimeUnit.SECONDS)
        addInterceptor(ValbeLixInterceptor(authDataManager, authService))
    }


    val api: BackendApi by apiLazy
}

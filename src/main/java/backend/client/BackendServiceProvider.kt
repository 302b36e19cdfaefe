/*
 * Builds the RmBgApi client from baseUrl plus "/v1/", handing RetrofitFactory a block that sets 30
 * s connect and 60 s read timeouts and adds an interceptor built from the injected auth objects.
 */
package backend.client

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import okhttp3.OkHttpClient
import rmbg.RmBgApi
import java.util.concurrent.TimeUnit

class BackendServiceProvider(
    private val baseUrl: String,
    private val authDataManager: AuthDataManager,
    private val authService: AuthService
) {

    /**
     * Built on first read and reused afterwards; Kotlin's default lazy is synchronized, so
     * concurrent first reads create it once.
     */
    val service: RmBgApi by lazy { createRmBgService() }

    private fun createRmBgService(): RmBgApi {
        return RetrofitFactory.create(
            baseUrl + "/v1/"
        ) { configureClient() }.create(RmBgApi::class.java)
    }

    private fun OkHttpClient.Builder.configureClient() {
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(60, TimeUnit.SECONDS)
        addInterceptor(ValbeLixInterceptor(authDataManager, authService))
    }
}

/*
 * Builds, on first read of authApi, a Retrofit client for AuthApi under the base URL's /v1/ path,
 * with 30-second connect and 60-second read timeouts and a ValbeLixInterceptor built from the
 * given manager and service.
 */
package app.backend.api2

import authapi.AuthApi
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import java.util.concurrent.TimeUnit

class AuthBackendProvider(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {
    val authApi by lazy {
        RetrofitFactory.create(baseUrl + "/v1/") {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)

            addInterceptor(ValbeLixInterceptor(authDataManager, authService))
        }.create(AuthApi::class.java)
    }
}

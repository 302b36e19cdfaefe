/*
 * Holds a Retrofit client for LegacyAuthApi at the base URL plus /v1/, built lazily so nothing is
 * created until the private property is first read.
 */
package app.backend.legacy2

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import legacyauthapi.LegacyAuthApi
import java.util.concurrent.TimeUnit

class LegacyAuthBackendProvider(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {
    private val api by lazy {
        RetrofitFactory.create(baseUrl + "/v1/") {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)

            // The interceptor is made once per built client and shares the manager and service
            // passed to the constructor.
            addInterceptor(ValbeLixInterceptor(authDataManager, authService))
        }.create(LegacyAuthApi::class.java)
    }
}

/*
 * Provides a Retrofit proxy for SDXLLightningService under the base URL plus "/v1/", created
 * lazily on the first access to api. That first access is when configureClient applies the
 * timeouts and the interceptor.
 */
package com.ixlevia.lib.backend.api.ai.sdxl_lightning

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import okhttp3.OkHttpClient
import sdxllightningv1.SDXLLightningService
import java.util.concurrent.TimeUnit

class SDXLLightningAPI(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService) {
    private val api by lazy {
        RetrofitFactory.create(baseUrl + "/v1/") { configureClient(this, authDataManager, authService) }
                .create(SDXLLightningService::class.java)
    }

    private fun configureClient(builder: OkHttpClient.Builder, authDataManager: AuthDataManager, authService: AuthService) {
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)
        // Each request goes through ValbeLixInterceptor, constructed from the supplied auth
        // manager and auth service.
        builder.addInterceptor(ValbeLixInterceptor(authDataManager, authService))
    }

}

package com.ixlevia.lib.backend.api.auth

import com.ixlevia.lib.backend.utils.RetrofitFactory
import java.util.concurrent.TimeUnit

class AuthApi(baseUrl: String) {

    /**
     * This client has no ValbeLixInterceptor. Its 10-second timeouts are shorter than those of
     * the AI APIs.
     */
    val jwt: AuthService by lazy {
        RetrofitFactory.create(
            baseUrl = "$baseUrl/jwt/",
            configureClientBuilder = {
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(10, TimeUnit.SECONDS)
            }
        ).create(AuthService::class.java)
    }
}

/*
 * Provides an upscaling service client built the same way as the segmentation client: the base URL
 * plus "/v1/", the auth interceptor, and 30-second connect and 60-second read timeouts.
 */
package com.ixlevia.lib.backend.api.ai.upscale

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import upscaling.UpscaleApiService
import java.util.concurrent.TimeUnit

/**
 * The constructor values are captured only by the lazy initializer below and are not kept as
 * properties.
 */
class UpscaleAPI(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {

    /**
     * Built on first access, once per instance. Requests carry ValbeLixInterceptor, and reads
     * may take up to 60 seconds.
     */
    private val v1: UpscaleApiService by lazy {
        RetrofitFactory.create(
            baseUrl = "$baseUrl/v1/",
            configureClientBuilder = {
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(60, TimeUnit.SECONDS)
                addInterceptor(
                    ValbeLixInterceptor(
                        authDataManager = authDataManager,
                        authService = authService
                    )
                )
            }
        ).create(UpscaleApiService::class.java)
    }
}

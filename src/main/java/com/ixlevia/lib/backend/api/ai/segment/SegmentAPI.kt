/*
 * Provides a client for the segmentation service, whose requests go to the base URL's v1 path.
 * Nothing is built or connected until v1 is first read.
 */
package com.ixlevia.lib.backend.api.ai.segment

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService
import com.ixlevia.lib.backend.api.auth.ValbeLixInterceptor
import com.ixlevia.lib.backend.utils.RetrofitFactory
import segmentation.SegmentApiService
import java.util.concurrent.TimeUnit

/**
 * The three constructor values are not stored as properties. Only the lazy initializer of v1
 * captures and uses them.
 */
class SegmentAPI(
    baseUrl: String,
    authDataManager: AuthDataManager,
    authService: AuthService
) {

    /**
     * Built on first access, once per instance. Every request passes through
     * ValbeLixInterceptor, and reads may take up to 60 seconds.
     */
    val v1: SegmentApiService by lazy {
        // The "/v1/" suffix ends with a slash, as Retrofit requires of a base URL. Connection
        // attempts give up after 30 seconds, half the read limit.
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
        ).create(SegmentApiService::class.java)
    }
}

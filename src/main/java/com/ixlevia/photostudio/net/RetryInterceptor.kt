package com.ixlevia.photostudio.net

import timber.log.Timber
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Retries a request that failed with an IOException, sleeping 5 seconds before each of up to three
 * retries, so one call can block for about 15 seconds of sleep in all.
 */
class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var response: Response? = null
        try {
            response = chain.proceed(request)
        } catch (e: IOException) {
            Timber.d(e.message)
        }

        var tryCount = 0
        while (response == null && tryCount < 3) {
            Thread.sleep(5000) // 5 seconds
            Timber.d("Retrying request after delay: " + request.url)

            try {
                response = chain.proceed(request)
            } catch (e: IOException) {
                // Rethrow after the last retry
                if (tryCount == 2) {
                    throw e
                }
            }

            tryCount++
        }

        // Not null here: the loop ends only once a response exists or after the third failure has
        // been rethrown.
        return response!!
    }
}

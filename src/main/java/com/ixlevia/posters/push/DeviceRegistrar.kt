/*
 * Sends a push token to a server in the background. The calling thread only records the current
 * time; the rest runs as a task on a single-thread executor shared by every instance, so
 * registrations run one at a time in the order they were submitted. Each task builds an HTTP
 * client, gets a hash of a timestamped path from the native getHash, puts that hash and the
 * timestamp into the URL, and posts the token.
 */
package com.ixlevia.posters.push

import timber.log.Timber
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class DeviceRegistrar {

    companion object {
        private val mediaType: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        /**
         * Lives in the companion, so all instances share one worker thread.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }

    external fun getHash(resource: String, secret: String): String?

    fun registerToken(token: String) {
        // Taken before queueing, so a task that waits in the queue still uses the time of its
        // call.
        val timestamp = System.currentTimeMillis().toString()
        executor.execute {
            val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build()
            // The token is sent as the raw body text, with no JSON encoding done here.
            val body = RequestBody.create(mediaType, token)
            val resource = "/push/v1/" + timestamp
            val secret = "/push/v1/" + timestamp + "secret"
            // The native result is nullable and goes into the URL unchanged.
            val hash = getHash(resource, secret)
            val url = "https://push.example/push/v1/" + hash + "/" + timestamp
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
            // Failures are logged with Timber.e and not rethrown; the response is never inspected.
            try {
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}

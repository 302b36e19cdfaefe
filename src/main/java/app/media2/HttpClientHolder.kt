/*
 * Holds one lazily created OkHttpClient, and callers get builders derived from it.
 */
package app.media2

import okhttp3.OkHttpClient

object HttpClientHolder {
    private val client by lazy {
        createClient()
    }

    private fun createClient() = OkHttpClient()
    fun newClientBuilder() = client.newBuilder()
}

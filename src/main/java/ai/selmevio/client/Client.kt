/*
 * Builds one shared Ktor HTTP client on the OkHttp engine and hands it out through getClient.
 * Every request it sends carries a User-Agent header, starts from KvadAI.baseUrl and has the
 * X-API-Key header added by a custom plugin. JSON bodies are decoded with kotlinx.serialization.
 * KvadAI.init must run before requests, because the key and base URL come from there.
 */
package ai.selmevio.client

import app.http.OkHttpEngineProvider
import app.http.UserAgent
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.api.ClientPluginBuilder
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

private val client = HttpClient(OkHttpEngineProvider.engine) {
    configureClient(this)
}

fun getClient() :HttpClient {
    return client
}

private fun configureClient(config: HttpClientConfig<*>) {
    // Makes non-2xx responses throw instead of returning normally.
    config.expectSuccess = true

    config.install(DefaultRequest) {
        configureDefaultRequest(this)
    }

    config.install(ContentNegotiation) {
        configureContentNegotiation(this)
    }

    config.install(
        createClientPlugin("ApiKeyProvider") {
            installApiKeyPlugin(this)
        }
    )
}

private fun configureDefaultRequest(builder: DefaultRequest.DefaultRequestBuilder) {
    builder.header("User-Agent", UserAgent.userAgent)
    // The !! throws if init has not set a base URL.
    builder.url(KvadAI.baseUrl!!)
}

private fun configureContentNegotiation(config: ContentNegotiationConfig) {
    config.json(Json { configureJson(this) })
}

private fun configureJson(builder: JsonBuilder) {
    // Lets responses carry fields the data classes lack without failing decoding.
    builder.ignoreUnknownKeys = true
}

private fun installApiKeyPlugin(builder: ClientPluginBuilder<Unit>) {
    // Runs for every request: with no API key set it throws before the request is sent.
    builder.onRequest { request, _ ->
        KvadAI.apiKey?.let {
            request.headers.append("X-API-Key", it)
        } ?: throw Exception("KvadAI not initialized. Call KvadAI.init before making requests.")
    }
}

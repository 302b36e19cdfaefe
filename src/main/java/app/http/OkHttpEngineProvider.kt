/*
 * Exposes the OkHttp engine factory for building a Ktor HttpClient.
 */
package app.http

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

object OkHttpEngineProvider {

    val engine: HttpClientEngineFactory<*>
        get() = OkHttp
}

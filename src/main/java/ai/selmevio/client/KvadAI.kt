package ai.selmevio.client

import ai.selmevio.client.api.ImageApi
import ai.selmevio.client.data.ImageData
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsBytes

/**
 * Entry point of the SDK, holding its configuration and the shared [ImageApi].
 *
 * Requests fail until the API key is set.
 *
 * @property accountId The account identifier, null until set
 * @property projectId The project identifier, null until set
 * @property apiKey The API key sent with every request, null until set
 * @property baseUrl The base URL of the API endpoint, null until set
 * @property version The SDK version
 */
object KvadAI {
    var accountId: String? = null
        private set

    var projectId: String? = null
        private set

    var apiKey: String? = null
        private set

    var baseUrl: String? = null
        private set

    var version: String = "1.0.15"
        private set

    /**
     * Created on first use, so the shared client is not built when KvadAI loads.
     */
    val imageApi: ImageApi by lazy {
        createImageApi()
    }

    /**
     * Sets the configuration. Call it before the first request: the shared client reads baseUrl
     * once, when it is built.
     */
    fun init(accountId: String, projectId: String, apiKey: String, baseUrl: String) {
        this.accountId = accountId
        this.projectId = projectId
        this.apiKey = apiKey
        this.baseUrl = baseUrl
    }

    private fun createImageApi(): ImageApi {
        val client: HttpClient = getClient()
        return ImageApi(client)
    }

    /** Downloads the image at this data's URL. */
    suspend fun ImageData.getAsBytes(): ByteArray {
        // Copied to a local because inside the builder `url` resolves to the request's own url.
        val url = this.url
        // Runs through its own client, so no API key header is added; non-2xx responses throw.
        val client = HttpClient { expectSuccess = true }
        try {
            return client.prepareGet {
                url(url)
            }.execute().bodyAsBytes()
        } finally {
            client.close()
        }
    }
}

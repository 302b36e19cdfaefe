/*
 * Builds a Retrofit service for the v1 cloud-function API from the given base URL, using an OkHttp
 * client with a 30-second connect timeout and a 60-second read timeout.
 */
package app.backend.api

import com.ixlevia.lib.backend.utils.RetrofitFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import unnamed.CloudFunctionService

public class ApiProvider(baseUrl: String) {
    /**
     * The service is created only on the first access to this property and then reused.
     */
    private val facade: CloudFunctionService by lazy {
        createApi(baseUrl)
    }

    private fun createApi(baseUrl: String): CloudFunctionService {
        return RetrofitFactory.create(
            "$baseUrl/v1/",
        ) { configureClient(this) }
            .create(CloudFunctionService::class.java)
    }

    private fun configureClient(builder: OkHttpClient.Builder) = with(builder) {
        this.connectTimeout(30, TimeUnit.SECONDS)
        this.readTimeout(60, TimeUnit.SECONDS)
    }
}

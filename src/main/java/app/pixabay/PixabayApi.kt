/*
 * Declares a Retrofit search endpoint decoded with Moshi. Its OkHttp client has a 5 MiB disk cache
 * in the app cache directory. An interceptor sets Cache-Control according to connectivity, and
 * when an offline request fails it sends the request again unchanged.
 */
package app.pixabay

import android.content.Context
import com.ixlevia.pixabay.network.SearchResponse
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit

interface PixabayApi {

    /**
     * safesearch is sent as "true" or "false", and requestData adds any further query parameters
     * as given.
     */
    @GET("api")
    suspend fun search(
        @Query("safesearch") safeSearch: Boolean,
        @QueryMap requestData: Map<String, String>
    ): retrofit2.Response<SearchResponse>

    companion object Factory {
        private fun createClient(context: Context): OkHttpClient {
            val cacheSize = 5L * 1024L * 1024L
            val cache = Cache(context.cacheDir, cacheSize)

            return OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor { chain -> cacheInterceptor(context, chain) }
                .build()
        }

        // Online: cache responses for a day; offline: serve cached responses up to a week old.
        private fun cacheInterceptor(
            context: Context,
            chain: Interceptor.Chain
        ): Response {
            val request = chain.request()
            val response: Response = chain.proceed(
                if (NetworkStatus.isOnline(context)) {
                    request.newBuilder().header(
                        "Cache-Control",
                        "public, max-age=" + 60 * 60 * 24
                    ).build()
                } else {
                    request.newBuilder().header(
                        "Cache-Control",
                        "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7
                    ).build()
                }
            )
            // Connectivity is checked again here. An unsuccessful response while offline, such as
            // OkHttp's 504 when only-if-cached finds nothing usable, is retried without the forced
            // header.
            return if (response.isSuccessful || NetworkStatus.isOnline(context)) {
                response
            } else {
                chain.proceed(request)
            }
        }

        fun createApi(context: Context): PixabayApi {
            // Retrofit rejects a base URL that does not end in a slash, so the value from
            // ContentUrls.resolve must keep one.
            return Retrofit.Builder()
                .baseUrl(app.context.ContentUrls.resolve("https://pixabay.com/"))
                .addConverterFactory(MoshiConverterFactory.create())
                .client(createClient(context))
                .build()
                .create(PixabayApi::class.java)
        }
    }
}

/*
 * Finds a lowercase country code by IP geolocation, asking the backend geo client first and then
 * three public HTTP endpoints in a fixed order. requestAsync drives the sequence. Each HTTP
 * attempt goes through requestCountryCode, which parses the body with a lazily built, lenient Gson
 * into a response class that maps that endpoint's JSON key. Every step reports through Result, so
 * a failure just moves on to the next source.
 */
package com.ixlevia.photostudio.utils

import app.backend.Backend
import com.google.gson.GsonBuilder
import com.ixlevia.photostudio.lazyNone
import com.ixlevia.photostudio.net.HttpException
import com.ixlevia.photostudio.net.awaitResult
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object CountryLoader {
    interface RequestTag

    private val gson by lazyNone { createGson() }

    private val tokenPart1 = "<IPINFO_TOKEN_PART_1>".trim()

    private val tokenPart2 = "<IPINFO_TOKEN_PART_2>".trim()

    private val tokenPart3 = "<IPINFO_TOKEN_PART_3>".trim()

    private fun buildLookupUrl() =
        "https://api.ipinfo.io/lite/me?token=" + tokenPart1.trim() + tokenPart2.trim() + tokenPart3.trim()

    /**
     * A backend failure, or a success with a null or empty code, falls through to the HTTP chain.
     * A code such as "DE" returns early as "de", lowercased with Locale.US so the result does not
     * depend on the device locale.
     */
    @JvmStatic
    suspend fun requestAsync(): Result<String> {
        // The backend geo service is asked first; public IP geolocation APIs serve as fallbacks
        Backend.getInstance().geoClient.ipInfo().v1().requestMyInfo().onSuccess { ipInfo ->
            ipInfo.countryCode
                ?.takeIf { countryCode -> countryCode.isNotEmpty() }
                ?.lowercase(Locale.US)?.let { countryCode ->
                return Result.success(countryCode)
            }
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .build()

        // An attempt is kept only if it succeeded with a value. If the first two endpoints fail,
        // the third endpoint's result is returned as is, even when it is a failure.
        return requestCountryCode(client, buildLookupUrl(), IpInfoLiteApiResponse::class.java)
            .takeIf { result -> result.isSuccess && result.getOrNull() != null }
            ?: requestCountryCode(client, "https://api.country.is/", CountryIsApiResponse::class.java)
                .takeIf { result -> result.isSuccess && result.getOrNull() != null }
            ?: requestCountryCode(client, "http://ipinfo.io/geo", IpInfoGeoApiResponse::class.java)
    }

    private fun getGson() = gson

    private fun createGson() =
        GsonBuilder().setLenient().create()

    private suspend fun <T : CountryResponse> requestCountryCode(
        client: OkHttpClient,
        url: String,
        responseClass: Class<T>
    ): Result<String> {
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).awaitResult().getOrElse { error ->
            return Result.failure(error)
        }

        // HTTP errors, parse errors and a missing code all become a failed Result, which sends the
        // caller on to the next source.
        return runCatching {
            // The response is closed here because its body is never read on this path.
            if (!response.isSuccessful) throw HttpException(response).also { response.close() }
            response.body!!.use { body ->
                val bodyString = body.string()
                val apiResponse: T = getGson().fromJson(bodyString, responseClass)
                val countryCode = apiResponse.getCountry()
                if (countryCode.isNullOrEmpty()) throw NullPointerException("Country code is null or empty ($url, $bodyString, $apiResponse)")
                countryCode.lowercase(Locale.US)
            }
        }
    }

    private data class IpInfoLiteApiResponse(@SerializedName("country_code") private var country: String?)
        : CountryResponse() {
        override fun getCountry() = country
    }

    private data class CountryIsApiResponse(@SerializedName("country") private var country: String?)
        : CountryResponse() {
        override fun getCountry() = country
    }

    private data class IpInfoGeoApiResponse(@SerializedName("country") private var country: String?)
        : CountryResponse() {
        override fun getCountry() = country
    }

    private abstract class CountryResponse {
        /**
         * Transient so Gson skips this field and it does not clash with the same-named field each
         * subclass declares.
         */
        @Transient
        private var country: String? = null

        open fun getCountry() = country
    }
}

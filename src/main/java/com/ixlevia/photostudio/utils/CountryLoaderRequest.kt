/*
 * Requests the country code through CountryLoader and runs its block only when the request
 * succeeds.
 */
package com.ixlevia.photostudio.utils

private suspend fun countryLoaderRequest() {
    CountryLoader.requestAsync().onSuccess { countryCode: String ->
        throw NullPointerException()
    }
}

package com.ixlevia.pixabay.network

/** The query of a Pixabay search: the API key and the search words. */
class PixabayRequestData {
    var key: String = ""
    var q: String = ""

    fun toMap(): Map<String, String> = mapOf("key" to key, "q" to q)
}

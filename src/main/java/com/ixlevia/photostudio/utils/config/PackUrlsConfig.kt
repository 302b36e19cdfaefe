/*
 * Exposes the config's "packs_config_urls" string list, giving an empty list when it is absent.
 */
package com.ixlevia.photostudio.utils.config

import com.google.gson.Gson
import com.google.gson.JsonObject

abstract class PackUrlsConfig(gson: Gson, jsonObject: JsonObject) : JsonConfig(gson, jsonObject) {
    val packUrls: List<String> get() = getStringList("packs_config_urls") ?: emptyList()
}

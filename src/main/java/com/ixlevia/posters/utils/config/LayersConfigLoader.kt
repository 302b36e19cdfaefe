/*
 * Loads layer settings from a fixed endpoint as PosterDefaultConfig objects, cached under
 * layers.json, and sends no request body. updateLastCheckTime and checkForUpdates read and write
 * the same remote-config key, so a remote check runs at most once a day.
 */
package com.ixlevia.posters.utils.config

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixlevia.photostudio.utils.TimeUtils
import com.ixlevia.photostudio.utils.config.BaseConfigLoader
import com.ixlevia.photostudio.utils.config.ConfigLoader
import okhttp3.RequestBody
import app.context.StudioLib

class LayersConfigLoader(gson: Gson) : BaseConfigLoader<PosterDefaultConfig>(gson) {

    override fun updateLastCheckTime() {
        StudioLib.getRemoteConfig().setLong("", System.currentTimeMillis())
    }

    override fun createConfig(obj: JsonObject): PosterDefaultConfig {
        return PosterDefaultConfig(gson, obj)
    }

    override fun getUrl(): String {
        return "https://rconfig.vendor.example/posters/layers.php"
    }

    /**
     * When less than a day has passed, this returns without ever invoking the callback, so callers
     * must not wait on it.
     */
    override fun checkForUpdates(callback: ConfigLoader.LoadCallback?) {
        val lastCheckTime = StudioLib.getRemoteConfig().getLong("")
        if (TimeUtils.isOneDayPassed(lastCheckTime)) {
            super.checkForUpdates(callback)
        }
    }

    override fun getFileName(): String {
        return "layers.json"
    }

    /**
     * A null body leaves the base loader's request without content.
     */
    override fun requestBody(): RequestBody? {
        // No request body
        return null
    }

    companion object LayersConfigCompanion
}

package com.ixlevia.photostudio.utils.config

import android.os.Handler
import android.os.Looper
import app.context.ContentUrls
import app.context.StudioLib
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Base of the config loaders. The config is read from the subclass's stream (its downloaded copy,
 * else the bundled asset) and kept in memory; checkForUpdates fetches getUrl() (POST when
 * requestBody() gives a body), and a fetched config that passes refreshAll() is applied, merged
 * into the current one, saved and reported through updateLastCheckTime().
 */
abstract class BaseConfigLoader<T : JsonConfig>(@JvmField protected val gson: Gson) : ConfigLoader<T> {

    protected lateinit var config: T

    private var loaded = false
    private var ignoreCache = false
    private val applyLock = Any()

    init {
        config = createConfig(JsonObject())
    }

    /** Hook run after the config was read from the device. */
    open fun applyPacks() {}

    /** Hook run after a fetched config was applied and saved. */
    open fun updateLastCheckTime() {}

    /** Hook run with a fetched config before it is merged into the current one. */
    open fun applyConfig(config: T) {}

    open fun requestBody(): RequestBody? = null

    /** The stored copy, or the bundled asset when fromAssets is set or nothing is stored. */
    @Throws(IOException::class)
    open fun openStream(fromAssets: Boolean): InputStream? {
        val context = StudioLib.getAppContext()
        return if (fromAssets || !isCacheAvailable()) context.assets.open(fileName) else context.openFileInput(fileName)
    }

    open fun saveConfig(rc: JsonConfig?) {
        try {
            StudioLib.getAppContext().openFileOutput(fileName, 0).use { it.write(gson.toJson(rc!!.jsonObject).toByteArray()) }
        } catch (e: Exception) {
            Timber.w(e, "Unable to save config %s", fileName)
        }
    }

    fun isCacheAvailable(): Boolean = File(StudioLib.getAppContext().filesDir, fileName).exists()

    protected fun isForcedUpdate(): Boolean = ignoreCache

    protected fun openAssetSafely(context: android.content.Context, name: String): InputStream? =
        try {
            context.assets.open(name)
        } catch (e: IOException) {
            null
        }

    fun readJsonObject(stream: InputStream): JsonObject =
        JsonParser.parseReader(InputStreamReader(stream, Charsets.UTF_8)).asJsonObject

    override fun setIgnoreCache(value: Boolean) {
        ignoreCache = value
    }

    /** Drops the config held in memory, so the next load reads it again. */
    fun clearCache() {
        loaded = false
    }

    override fun load(ignoreCache: Boolean): T {
        synchronized(this) {
            if (!loaded || ignoreCache || this.ignoreCache) {
                config.setJsonObject(readStored())
                loaded = true
            }
        }
        return config
    }

    /** Reads the config from the device again, runs applyPacks and then the callback. */
    open fun load(ignoreCache: Boolean, callback: ConfigLoader.LoadCallback?) {
        load(true)
        applyPacks()
        notifyCallback(callback)
    }

    /** Reads the config from the device, then checks the server for a newer one. */
    override fun load(callback: ConfigLoader.LoadCallback?) {
        load(false, null)
        checkForUpdates(callback)
    }

    private fun readStored(): JsonObject {
        for (fromAssets in booleanArrayOf(false, true)) {
            try {
                openStream(fromAssets)?.use { return readJsonObject(it) }
            } catch (e: Exception) {
                Timber.w(e, "Unable to read config %s", fileName)
            }
        }
        return JsonObject()
    }

    override fun checkForUpdates(callback: ConfigLoader.LoadCallback?) {
        scope.launch {
            // Checks started together (app start, remote config) apply one at a time.
            awaitResult().onSuccess { fresh -> synchronized(applyLock) {
                load(false)
                applyConfig(fresh)
                synchronized(this@BaseConfigLoader) {
                    config.mergeFrom(fresh)
                    saveConfig(config)
                }
                updateLastCheckTime()
            } }.onFailure { Timber.w(it, "Config update failed: %s", javaClass.simpleName) }
            notifyCallback(callback)
        }
    }

    /** Fetches the config from the server; a config that fails refreshAll() is a failure. */
    open suspend fun awaitResult(): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val body = requestBody()
            val request = Request.Builder().url(ContentUrls.resolve(getUrl())).apply { if (body != null) post(body) }.build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP " + response.code + " for " + request.url)
                val fresh = createConfig(readJsonObject(response.body!!.byteStream()))
                if (!fresh.refreshAll()) throw IOException("Invalid config from " + request.url)
                fresh
            }
        }
    }

    override fun resetCheckTime() {
        File(StudioLib.getAppContext().filesDir, fileName).delete()
    }

    protected fun notifyCallback(callback: ConfigLoader.LoadCallback?) {
        if (callback != null) mainHandler.post { callback.onComplete() }
    }

    companion object {
        private val httpClient = OkHttpClient()
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}

/*
 * Loads the music categories config through a single shared object, keeping the last downloaded
 * JSON in private SharedPreferences and falling back to the bundled tracks.json asset.
 * checkForUpdates hands over to the base loader's check only when the stored language differs from
 * the device language or the configured interval has elapsed since the last recorded check. When
 * the language changes, the stored config version is set to "-1" and the new language is saved,
 * and getUrl sends that language as its locale parameter. After a config is applied, its version
 * is written to remote config, and MusicPackManager reloads remote music packs both in applyPacks
 * and when the check time is recorded.
 */
package com.ixlevia.photostudio.utils.config

import android.content.Context
import android.content.SharedPreferences
import app.context.StudioLib
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.MusicPackage
import com.ixlevia.photostudio.utils.MusicPackManager
import com.ixlevia.photostudio.utils.TimeUtils
import logging.Logger
import okhttp3.RequestBody
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.Locale

object MusicConfigLoader : BaseConfigLoader<CategoriesConfig>(GsonBuilder().registerTypeAdapter(MusicPackage::class.java, MusicPackage.DeSerializer()).create()) {
    /**
     * Stays null until getPreferences first runs.
     */
    private var preferences: SharedPreferences? = null

    @JvmStatic
    val instance: MusicConfigLoader
        get() = this

    /**
     * Creates the "MUSIC_CONFIG_PREFS" preferences once, under a lock on this object, so
     * concurrent first callers end up with the same instance; later calls return the cached
     * reference.
     */
    private fun getPreferences(): SharedPreferences? {
        synchronized(this) {
            if (preferences == null) {
                preferences = StudioLib.getAppContext().getSharedPreferences("MUSIC_CONFIG_PREFS", Context.MODE_PRIVATE)
            }
        }
        return preferences
    }

    private fun saveLastCheckTime(config: CategoriesConfig) {
        // Stores the current wall-clock time, which checkForUpdates later compares against
        // UPDATE_CONFIG_INTERVAL.
        StudioLib.getRemoteConfig().setLong("LAST_TIME_CHECK_MUSIC_CONFIG", System.currentTimeMillis())
    }

    private fun resetIfLocaleChanged(): Boolean {
        var reset = false

        val prevLocale = StudioLib.getRemoteConfig().getString("LAST_MUSIC_CONFIG_LOCALE")
        // An empty stored language also counts as a change. For example, a stored "en" on a device
        // set to "de" resets the version to "-1" and stores "de".
        if (prevLocale.isEmpty() || prevLocale.isNotEmpty() && prevLocale != Locale.getDefault().language) {
            StudioLib.getRemoteConfig().setString("MUSIC_CONFIG_VERSION", "-1")
            StudioLib.getRemoteConfig().setString("LAST_MUSIC_CONFIG_LOCALE", Locale.getDefault().language)

            reset = true
        }

        return reset
    }

    override fun applyPacks() {
        MusicPackManager.instance.loadRemoteMusicPacks()
    }

    override fun updateLastCheckTime() {
        // Besides recording the time, this reloads remote music packs, the same as applyPacks
        // does.
        saveLastCheckTime(config)
        MusicPackManager.instance.loadRemoteMusicPacks()
    }

    override fun openStream(fromAssets: Boolean): InputStream? {
        val context = StudioLib.getAppContext()
        // A missing preferences object and a missing key both give an empty string, and an empty
        // string selects the asset.
        val configJson = getPreferences()?.getString("MUSIC_CONFIG_JSON", "") ?: ""
        try {
            return if (fromAssets || configJson.isEmpty()) {
                context.assets.open("tracks.json")
            } else {
                ByteArrayInputStream(configJson.toByteArray())
            }
        } catch (e: Exception) {
            // by some reason we cant open it
            if (configJson.isNotEmpty()) {
                // A cached JSON that cannot be opened is cleared, so later calls fall back to the
                // asset; this call still returns null after logging.
                getPreferences()!!.edit().putString("MUSIC_CONFIG_JSON", "").apply()
            }
            Logger.warn(e, "Unable to load config from file:")
        }

        return null
    }

    override fun saveConfig(rc: JsonConfig?) {
        try {
            // Writes the config's JSON object back out with the loader's Gson. A null config or
            // any failure is logged and not rethrown.
            getPreferences()!!.edit().putString("MUSIC_CONFIG_JSON", gson.toJson(rc!!.jsonObject)).apply()
        } catch (e: Exception) {
            Logger.warn(e, "Unable to save config")
        }
    }

    override fun createConfig(obj: JsonObject) = CategoriesConfig(gson, obj)

    override fun applyConfig(config: CategoriesConfig) {
        StudioLib.getRemoteConfig().setInt("MUSIC_CONFIG_VERSION", config.getVersion())
    }

    override fun getFileName(): String
        = "tracks.json"

    override fun getUrl(): String {
        val locale = StudioLib.getRemoteConfig().getString("LAST_MUSIC_CONFIG_LOCALE")
        // The locale value is the language saved by resetIfLocaleChanged, which checkForUpdates
        // runs before every check.
        return "https://config.example/music/index.php?branch=" + StudioLib.getSessionToken() + "&locale=" + locale
    }

    override fun requestBody(): RequestBody? = null

    override fun checkForUpdates(callback: ConfigLoader.LoadCallback?) {
        val prefs = StudioLib.getRemoteConfig()
        val lastTimeCheck = prefs.getLong("LAST_TIME_CHECK_MUSIC_CONFIG")
        val configInterval = prefs.getLong("UPDATE_CONFIG_INTERVAL")
        val isLocaleChanged: Boolean = resetIfLocaleChanged()
        // Either a language change or an elapsed interval is enough to start the base check;
        // otherwise the callback is not invoked here.
        if (isLocaleChanged || TimeUtils.isIntervalElapsed(lastTimeCheck, configInterval)) {
            super.checkForUpdates(callback)
        }
    }

    override fun resetCheckTime() {
        val context = StudioLib.getAppContext()
        // The stored file is deleted and the last-check time zeroed only when tracks.json exists
        // in the app's internal files directory.
        if (File(context.filesDir, "tracks.json").exists()) {
            File(context.filesDir, "tracks.json").delete()
            StudioLib.getRemoteConfig().setInt("LAST_TIME_CHECK_MUSIC_CONFIG", 0)
        }
    }
}

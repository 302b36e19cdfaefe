/*
 * Loads the app's remote configuration and fans it out to the rest of the app. The last downloaded
 * JSON is cached in private SharedPreferences and read back by openStream, which falls back to the
 * bundled asset. getUrl and requestBody describe the client to the server: locale, config version,
 * minutes of use, a native digest with its timestamp, and the available pack ids. checkForUpdates
 * throttles requests by locale change, interval, a daily groups refresh and an app-version gate.
 * After a load, pack URLs, tags, settings and several app stores are refreshed, and finishCallback
 * triggers a packs update check.
 */
package com.ixlevia.posters.utils.config

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.TimeUtils
import com.ixlevia.photostudio.utils.config.JsonConfig
import com.ixlevia.photostudio.utils.config.BaseConfigLoader
import com.ixlevia.photostudio.utils.config.ConfigLoader
import com.ixlevia.photostudio.utils.config.FeatureState
import com.ixlevia.photostudio.utils.config.FeatureStateDeserializer
import com.ixlevia.photostudio.utils.stats.PureAnalytics
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.PosterConstants
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.Locale
import logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.context.StudioLib

/**
 * The Gson comes from the companion's buildGson, so FeatureState values are parsed by the custom
 * deserializer.
 */
class RemoteConfigLoader : BaseConfigLoader<AppRemoteConfig>(buildGson()) {
    
    private var preferences: SharedPreferences? = null
    
    /**
     * The preferences are created once, under a lock on this loader, the first time they are
     * needed.
     */
    private fun getPreferences(): SharedPreferences? {
        synchronized(this) {
            if (preferences == null) {
                preferences = StudioLib.getAppContext().getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE)
            }
        }
        return preferences
    }

    override fun getFileName(): String {
        return "remote_config.json"
    }
    
    companion object RemoteConfigCompanion {
        /**
         * Content type for the body built in requestBody.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * With HTML escaping disabled, characters such as < and = stay literal in the saved JSON.
         * Serializing special floats lets NaN and Infinity be written instead of raising an error.
         */
        private fun buildGson(): Gson {
            return GsonBuilder()
                .registerTypeAdapter(FeatureState::class.java, FeatureStateDeserializer())
                .disableHtmlEscaping()
                .serializeSpecialFloatingPointValues()
                .create()
        }
    }
    
    /**
     * The caller's completion runs first, then a packs update check with no callback.
     * checkForUpdates wraps its callback in this.
     */
    private fun finishCallback(callback: ConfigLoader.LoadCallback?) {
        callback?.onComplete()
        StudioLib.getPacksLoader().checkForUpdates(null)
    }
    
    /**
     * Only a full config stamps the check time, so after a partial response the interval test in
     * checkForUpdates stays due.
     */
    private fun saveLastCheckTime(config: AppRemoteConfig) {
        if (config.isFullConfig) {
            StudioLib.getRemoteConfig().setLong("LAST_TIME_CHECK_CONFIG", System.currentTimeMillis())
        }
    }
    
    /**
     * This has side effects: on a change it resets CONFIG_VERSION and stores the current language,
     * so a second call in the same locale returns false. For example, with "en" saved and the
     * device on "de", it stores "de" and returns true. An empty saved locale also counts as a
     * change.
     */
    private fun isLocaleChanged(): Boolean {
        val lastLocale = StudioLib.getRemoteConfig().getString("LAST_CONFIG_LOCALE")!!
        if (lastLocale.isEmpty() || (lastLocale.isNotEmpty() && lastLocale != Locale.getDefault().language)) {
            StudioLib.getRemoteConfig().setString("CONFIG_VERSION", "-1")
            StudioLib.getRemoteConfig().setString("LAST_CONFIG_LOCALE", Locale.getDefault().language)
            return true
        }
        return false
    }
    
    /**
     * Config tags replace the repository items, with the id falling back to the name. Each
     * category's non-empty tag list is then appended with ids of the form categorySku_tagSku, for
     * example "retro" and "neon" giving "retro_neon". When config.tags is null, the current items
     * are kept and the category tags are added to them.
     */
    private fun syncTagsAndCategories() {
        val configTags = config.tags
        if (configTags != null) {
            PackRepository.getInstance().setItems(configTags.map {
                Tag(it.id ?: it.name, it.name, it.ids)
            })
        }
        
        // add category tags to the tag list
        val tags = PackRepository.getInstance().items
        for (category in config.categories) {
            category.tags?.takeIf { it.isNotEmpty() }?.let { categoryTags ->
                tags.addAll(categoryTags.map { categoryTag ->
                    Tag("${category.sku}_${categoryTag.sku}", categoryTag.name, categoryTag.ids)
                })
            }
        }
        PackRepository.getInstance().setItems(tags)
    }
    
    override fun applyPacks() {
        StudioLib.getPacksLoader().setPackUrls(config.packUrls)
        syncTagsAndCategories()
    }

    /**
     * Besides saving the check time, this pushes pack URLs, reloads paid styles, categories,
     * groups, tutorials and main items, stores the A/B test version and resyncs tags.
     */
    override fun updateLastCheckTime() {
        StudioLib.getPacksLoader().setPackUrls(config.packUrls)
        saveLastCheckTime(config)
        (StudioLib.getPacksStore() as PosterPackManager).loadPaidStyles(true)
        App.getSettings().loadCategories()
        App.getCacheStore().loadGroups()
        App.configStore.refreshTutorials()
        App.dataHandler.loadMainItems()
        StudioLib.getRemoteConfig().setInt("AB_TEST_VERSION", config.abTestVersion)
        syncTagsAndCategories()
    }
    
    /**
     * The cached JSON is preferred unless fromAssets is set or the cache is empty, in which case
     * the bundled asset named by getFileName is opened.
     */
    override fun openStream(fromAssets: Boolean): InputStream? {
        val context = StudioLib.getAppContext()
        // Either a missing preferences object or a missing stored value yields an empty string,
        // which selects the asset path.
        val json = getPreferences()?.getString("CONFIG_JSON", "") ?: ""

        // try to get config from json
        try {
            if (fromAssets || json.isEmpty()) {
                return context.assets.open(getFileName())
            }
            
            val bytes = json.toByteArray(Charsets.UTF_8)
            return ByteArrayInputStream(bytes)
        } catch (e: Exception) {
            // If loading fails, a non-empty cache is cleared so the next call falls back to the
            // asset, and null is returned.
            if (json.isNotEmpty()) {
                getPreferences()!!.edit().putString("CONFIG_JSON", "").apply()
            }
            Logger.d("Unable to load config from file: $e")
        }
        return null
    }

    /**
     * The config's jsonObject is stored as JSON text under CONFIG_JSON. A null config throws
     * inside the try and is only logged, so nothing is saved.
     */
    override fun saveConfig(config: JsonConfig?) {
        try {
            getPreferences()!!.edit().putString("CONFIG_JSON", gson.toJson(config!!.jsonObject)).apply()
        } catch (e: Exception) {
            Logger.d("Unable to save config: $e")
        }
    }

    /**
     * Each config value is copied into the remote-config store under a fixed key;
     * alternativeCdnUrls is widened with toLong.
     */
    fun saveSettings(config: AppRemoteConfig) {
        val remoteConfig = StudioLib.getRemoteConfig()
        remoteConfig.setString("COUNTRY_CODE_2", config.country)
        remoteConfig.setLong("ALTERNATIVE_CDN_URLS3", config.alternativeCdnUrls.toLong())
        remoteConfig.setLong("UPDATE_CONFIG_INTERVAL", config.updateConfigInterval)
        remoteConfig.setBoolean("USE_IAP", config.isGoogleIap)
        remoteConfig.setBoolean("USE_ADAPTIVE_BANNER", config.isAdaptiveBanner)
        remoteConfig.setBoolean("SEND_NOT_EXIST_TAGS", config.isSendNotExistTags)
        remoteConfig.setBoolean("LOG_FULL_SCREEN_BANNERS_STATS", config.isUseFullScreenBannersStats)
        remoteConfig.setBoolean("NATIVE_ADS_STATS", config.isUseNativeAdsStats)
        remoteConfig.setInt("AD_NETWORK_INDEX", config.adNetworkIndex)
    }

    override fun createConfig(obj: JsonObject): AppRemoteConfig {
        return PosterConfig(gson, obj)
    }
    
    /**
     * The what's-new time is stamped only when a real previous version exists and the new one is
     * higher. For example, previous 12 and new 13 stamps it, while previous -1 never does. Both
     * keys then take the new version, so the next comparison is against this one.
     */
    override fun applyConfig(config: AppRemoteConfig) {
        saveSettings(config)
        val prevConfigVersion = StudioLib.getRemoteConfig().getInt("PREV_CONFIG_VERSION")
        if (prevConfigVersion != -1) {
            if (config.configVersion > prevConfigVersion) {
                StudioLib.getRemoteConfig().setLong("LAST_TIME_WHATS_NEW_UPDATED", System.currentTimeMillis())
            }
        }
        StudioLib.getRemoteConfig().setInt("CONFIG_VERSION", config.configVersion)
        StudioLib.getRemoteConfig().setInt("PREV_CONFIG_VERSION", config.configVersion)
    }

    /**
     * Unlike checkForUpdates, this skips the locale and interval tests and passes the callback
     * unwrapped, so finishCallback's packs check does not run.
     */
    fun loadConfig(callback: ConfigLoader.LoadCallback?) {
        val remoteConfig = StudioLib.getRemoteConfig()
        val lastTimeGroupsUpdated = remoteConfig.getLong("LAST_TIME_GROUPS_UPDATED")

        var needToUpdateGroups = TimeUtils.isOneDayPassed(lastTimeGroupsUpdated)
        // Stored versions below 208 force a refresh; writing 208 below stops it from repeating.
        if (StudioLib.getRemoteConfig().getInt(
                "APP_VERSION") < 208) {
            needToUpdateGroups = true
        }
        if (needToUpdateGroups) {
            remoteConfig.setLong("LAST_TIME_GROUPS_UPDATED", System.currentTimeMillis())
            StudioLib.getRemoteConfig().setInt("APP_VERSION", 208)
            // force groups updating. Used when any new group was added
            StudioLib.getRemoteConfig().setString("CONFIG_VERSION", "-1")
        }
        super.checkForUpdates(callback)
    }

    override fun getUrl(): String {
        val locale = LocaleHelper.resolveLocale()
        val configVersion = StudioLib.getRemoteConfig().getInt("CONFIG_VERSION")
        // Integer division floors to whole minutes, so 150000 ms since first open gives 2.
        val minutesUsed = (System.currentTimeMillis() - StudioLib.getRemoteConfig().getLong("APP_FIRST_OPEN_TIME")) / 60000

        val isDebugConfig = StudioLib.getRemoteConfig().getBoolean("USE_DEBUG_CONFIG", "0")
        // The cast to AppRemoteConfig throws if the packs config is of another type.
        val categoryConfig = StudioLib.getPacksConfig().getConfig(true)
        val categoriesConfVersion = (categoryConfig as AppRemoteConfig).categoriesConfiguration

        val builder = Uri.parse("https://rconfig.vendor.example")
            .buildUpon()
            .appendEncodedPath("posters")
            .appendPath("index.php")
            .appendQueryParameter("vcode", "208")
            .appendQueryParameter("app", PosterConstants.appPrefix)
            .appendQueryParameter("locale", locale.toString())
            .appendQueryParameter("configversion", configVersion.toString())
            .appendQueryParameter("support_videobackgrounds", "1")
            .appendQueryParameter("support_photo_book", "1")
            .appendQueryParameter("minutesUsed", minutesUsed.toString())
            .appendQueryParameter("userId", PureAnalytics.userId)
        
        categoriesConfVersion?.let {
            builder.appendQueryParameter("categoriesConfigVersion", it)
        }
        if (isDebugConfig) {
            builder.appendQueryParameter("test_config", "1")
        }
        
        val withIcons = isDebugConfig
        val time = System.currentTimeMillis()
        // The digest is computed from the same time value sent as the time parameter, so both must
        // use this one timestamp.
        val digest = NDKBridge().getDigestForApi(time, withIcons)
        builder.appendQueryParameter("api_digest", digest)
        builder.appendQueryParameter("time", time.toString())
        
        val abTestVersion = config.abTestVersion
        // Versions 0 and 1 are left out of the URL.
        if (abTestVersion > 1) {
            builder.appendQueryParameter("ab_test_version", abTestVersion.toString())
        }
        
        return builder.toString()
    }

    override fun checkForUpdates(callback: ConfigLoader.LoadCallback?) {
        val remoteConfig = StudioLib.getRemoteConfig()
        val lastCheckTime = remoteConfig.getLong("LAST_TIME_CHECK_CONFIG")
        val interval = remoteConfig.getLong("UPDATE_CONFIG_INTERVAL")
        val lastTimeGroupsUpdated = remoteConfig.getLong("LAST_TIME_GROUPS_UPDATED")

        val doGroupsUpdated = TimeUtils.isOneDayPassed(lastTimeGroupsUpdated)
        var needToUpdateGroups = StudioLib.getRemoteConfig().getInt("APP_VERSION") < 208

        // isLocaleChanged comes first in the chain, so it runs, and writes, on every call. The
        // method returns early only when all four triggers are false.
        if (!isLocaleChanged() && !TimeUtils.isIntervalElapsed(lastCheckTime, interval) && !needToUpdateGroups && !doGroupsUpdated) return
        // The groups stamp, version gate and CONFIG_VERSION reset are refreshed together, as in
        // loadConfig.
        if (needToUpdateGroups || doGroupsUpdated) {
            remoteConfig.setLong("LAST_TIME_GROUPS_UPDATED", System.currentTimeMillis())
            StudioLib.getRemoteConfig().setInt("APP_VERSION", 208)
            // force groups updating. Used when any new group was added
            StudioLib.getRemoteConfig().setString("CONFIG_VERSION", "-1")
        }

        super.checkForUpdates(ConfigLoader.LoadCallback { finishCallback(callback) })
    }
    
    /**
     * The check time is zeroed only when the file in filesDir exists. The JSON cached in
     * preferences is left untouched.
     */
    override fun resetCheckTime() {
        val app = App.getInstance()
        val configFile = File(app.filesDir, getFileName())
        if (configFile.exists()) {
            configFile.delete()
            StudioLib.getRemoteConfig().setInt("LAST_TIME_CHECK_CONFIG", 0)
        }
    }

    /**
     * The body carries "dtime", the milliseconds since the last check, only when a check time is
     * stored, plus "not installed", listing availablePackIds. For example, a check ten minutes ago
     * gives dtime 600000.
     */
    override fun requestBody(): RequestBody {
        val jsonObject = JSONObject()
        val packIds = StudioLib.getPacksStore().availablePackIds
        val notInstaled = JSONArray()
        
        for (id in packIds) {
            notInstaled.put(id)
        }
        
        try {
            val lastCheckTime = StudioLib.getRemoteConfig().getLong("LAST_TIME_CHECK_CONFIG")
            if (lastCheckTime > 0L) {
                jsonObject.put("dtime", System.currentTimeMillis() - lastCheckTime)
            }
            jsonObject.put("not installed", notInstaled)
            Logger.log("buildBody: $jsonObject")
        } catch (e: JSONException) {
            // A JSONException is only logged, and the body is still sent with whatever keys were
            // added.
            Logger.d("buildBody: $e")
        }
        
        return jsonObject.toString().toRequestBody(JSON_MEDIA_TYPE)
    }
}

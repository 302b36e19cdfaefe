/*
 * Loads the packs config for a locale that is chosen from the asset file names under
 * packs_config/, caches it in internal storage, and merges its packs into the app's packs store.
 * The device language is used when a matching asset exists, otherwise "en", and the chosen value
 * is kept in remote config as LAST_PACKS_CONFIG_LOCALE. applyConfig stores the config hash,
 * updates known packs in place, and flags packs the store does not have, while applyPacks pushes
 * the current config's packs into the store. Downloads pick one of the URLs passed to setPackUrls,
 * and the base check waits for a packs store listener to fire.
 */
package com.ixlevia.photostudio.utils.config

import android.content.Context
import android.net.Uri
import app.context.StudioLib
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.TimeUtils
import logging.Logger
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Random

class PacksConfigLoader : BaseConfigLoader<PacksConfig>(GsonBuilder()
    .registerTypeAdapter(PSPackage::class.java, PSPackage.DeSerializer())
    .create()) {
    /**
     * Reset at the start of checkForUpdates. applyConfig sets it when the config holds packs
     * unknown to the store, or else from isRemovable.
     */
    private var newPacksReceived = false

    /**
     * Filled only by setPackUrls; getUrl returns an empty string while this is empty.
     */
    private val remoteUrls = mutableListOf<String>()
    /**
     * Locale codes derived from the asset file names, filled lazily once.
     */
    private val availableLocales = mutableSetOf<String>()

    /**
     * Stays true until a cached config loads or awaitResult succeeds; it decides whether
     * NEW_PACKS_RECEIVED is stored as true.
     */
    private var firstLoad = true

    override fun applyPacks() {
        val packs = config.packs
        val packsStore = StudioLib.getPacksStore()
        // The whatsNew ids are added before the empty check, so they are applied even when the
        // config has no packs.
        packsStore.addSelectedIds(config.whatsNew)

        if (packs.isNullOrEmpty()) {
            packsStore.updatePacks(emptyList<ContentItem<*>>())
            return
        }

        // Works on a copy so that known packs can be removed from it. For example, with config
        // packs A, B and C, and A (changed) and B already in the store, A is updated in place and
        // updatePacks receives [C].
        val packsToUpdate = packs.toMutableList()

        val iterator = packsToUpdate.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            var pack = packsStore.getPack(item.getPackId())
            if (pack != null) {
                if (pack.differsFrom(item)) {
                    pack.copyFrom(item)
                    packsStore.addPack(pack)
                }

                iterator.remove()
            }
        }

        packsStore.updatePacks(packsToUpdate)
    }

    override fun updateLastCheckTime() {
        StudioLib.getRemoteConfig().setLong("LAST_TIME_CHECK_PACKS_CONFIG", System.currentTimeMillis())
    }

    public override fun openStream(fromAssets: Boolean): InputStream {
        val context = StudioLib.getAppContext()
        // The asset is used when it is requested or when there is no cache. If the locale's asset
        // is missing, the stored locale becomes "en" and the path is recomputed through
        // getFileName on the retry.
        return if (fromAssets || !isCacheAvailable()) {
            try {
                context.assets.open("packs_config/$fileName")
            } catch (e: FileNotFoundException) {
                StudioLib.getRemoteConfig().setString("LAST_PACKS_CONFIG_LOCALE", DEFAULT_LOCALE)
                context.assets.open("packs_config/$fileName")
            }
        } else {
            // The cache lives in the app's internal files, named per locale like the asset.
            context.openFileInput(fileName)
        }
    }

    fun refreshPacks(callback: ConfigLoader.LoadCallback?) {
        // Reloads from the cache or the assets, not the network, and replaces the JSON of the
        // existing config object so that holders of config see the new data.
        config.jsonObject = loadConfig().jsonObject

        saveConfig(config)

        applyPacks()

        notifyCallback(callback)
    }

    override fun createConfig(jsonObject: JsonObject) = PacksConfig(gson, jsonObject)

    override suspend fun awaitResult(): Result<PacksConfig> {
        // Only a successful result clears firstLoad; a failure leaves it unchanged.
        return super.awaitResult().onSuccess {
            firstLoad = false
        }
    }

    override fun getFileName(): String
        = String.format(Locale.US, "packs_config_%s.json", resolveLocale())

    override fun getUrl(): String {
        if (remoteUrls.isEmpty()) {
            // An empty URL list is logged as an error, and an empty URL is returned.
            Logger.e(IllegalStateException("Packs remote url list is empty"))
            return ""
        }

        val locale = resolveLocale()
        // The query carries the version name as project, the resolved locale, and the build flavor
        // as vcode.
        var uriBuilder = Uri.parse(pickRandomUrl()).buildUpon()
            .appendQueryParameter("project", StudioLib.getVersionName())
            .appendQueryParameter("locale", locale)
            .appendQueryParameter("vcode", StudioLib.getBuildFlavor().toString())

        val hash = StudioLib.getRemoteConfig().getString("PACKS_CONFIG_HASH")
        // The hash is sent only when one is stored; applyConfig stores it from each applied
        // config.
        if (hash.isNotEmpty()) {
            uriBuilder = uriBuilder.appendQueryParameter("hash", hash)
        }

        // Pro builds and developer mode request the test config.
        if (AppConstants.isProVersion || StudioLib.getRemoteConfig().getBoolean("DEVELOPERS_MODE")) {
            uriBuilder = uriBuilder.appendQueryParameter("test_config", "1")
        }

        Logger.debug("::::Packs config URL: %s", uriBuilder.build().toString())
        return uriBuilder.build().toString()
    }

    override fun applyConfig(config: PacksConfig) {
        // The hash is saved before the pack check, so it is stored even for a config with no
        // packs.
        StudioLib.getRemoteConfig().setString("PACKS_CONFIG_HASH", config.getHash())

        val packs = config.packs
        if (packs.isNullOrEmpty()) {
            return
        }

        val packsStore = StudioLib.getPacksStore()
        val packsToUpdate = packs.toMutableList()
        val changedPacks = mutableListOf<ContentItem<*>>()

        val iterator = packsToUpdate.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            var pack = packsStore.getPack(item.getPackId())
            if (pack != null) {
                if (pack.differsFrom(item)) {
                    // Computed before copyFrom overwrites the stored pack's state.
                    val lockChanged = pack.isLocked() != item.isLocked()
                    if (!item.isLocked() && pack.isLocked()) {
                        // A pack going from locked to unlocked has its name removed from the store
                        // by sku.
                        packsStore.removePackName(pack.sku)
                    }
                    pack.copyFrom(item)
                    packsStore.addPack(pack)

                    // Only installed packs whose lock state changed are saved again.
                    if (pack.isInstalled && lockChanged) {
                        changedPacks.add(pack)
                    }
                }

                // Packs already in the store are dropped, so whatever remains is new to the store.
                iterator.remove()
            }

        }

        if (changedPacks.isNotEmpty()) {
            packsStore.savePacks(changedPacks)
        }

        packsStore.addSelectedIds(config.whatsNew)

        if (packsToUpdate.isNotEmpty()) {
            newPacksReceived = true
            // NEW_PACKS_RECEIVED is true only when this is not the first load; the new packs are
            // then passed to removePacks.
            StudioLib.getRemoteConfig().setBoolean("NEW_PACKS_RECEIVED", firstLoad.not())
            packsStore.removePacks(packsToUpdate)
        } else {
            // Without new packs, the flag comes from the store's isRemovable check on all the
            // config packs.
            newPacksReceived = packsStore.isRemovable(packs)
        }
    }

    override fun checkForUpdates(callback: ConfigLoader.LoadCallback?) {
        newPacksReceived = false
        // Read before isUpdateNeeded and updateStoredLocale, which would otherwise make the change
        // invisible.
        val localeChanged = isLocaleChanged()
        if (isUpdateNeeded()) {
            if (localeChanged) {
                updateStoredLocale()
                // On a locale change, the new locale is stored and a local load runs first. The
                // network check is deferred to a packs store listener, and when no update is
                // needed the callback completes immediately.
                load(false, null)
            }
            StudioLib.getPacksStore().addListener {
                super.checkForUpdates(callback)
            }
        } else {
            callback?.onComplete()
        }
    }

    override fun resetCheckTime() {
        // Adds the zeroing of the packs check time to the base reset.
        super.resetCheckTime()
        resetLastCheckTime()
    }

    fun resetLastCheckTime() {
        StudioLib.getRemoteConfig().setInt("LAST_TIME_CHECK_PACKS_CONFIG", 0)
    }

    fun setPackUrls(urlList: List<String>) {
        remoteUrls.clear()
        remoteUrls.addAll(urlList)
    }

    fun isUpdateNeeded(): Boolean {
        val lastCheckTime = StudioLib.getRemoteConfig().getLong("LAST_TIME_CHECK_PACKS_CONFIG")
        val localeChanged = isLocaleChanged()
        // Any one of these starts a check: developer mode, a locale change, a day passed since the
        // last check, or a missing cache.
        return StudioLib.getRemoteConfig().getBoolean("DEVELOPERS_MODE") || localeChanged || TimeUtils.isOneDayPassed(lastCheckTime) || !isCacheAvailable()
    }

    private fun loadAvailableLocales(context: Context) {
        // Populated only while empty. If listing the assets fails, the set stays empty and is
        // retried on the next call, and every locale falls back to "en".
        if (availableLocales.isEmpty()) {
            try {
                val config = context.assets.list("packs_config/")

                config.forEach {
                    // For example, "packs_config_de.json" gives "de".
                    val locale = it.replace("packs_config_", "").replace(".json", "")
                    if (locale.isNotEmpty()) {
                        availableLocales.add(locale)
                    }
                }
            } catch (_: IOException) {
            }
        }
    }

    private fun isLocaleChanged(): Boolean {
        // An empty stored value always counts as a change. The language code is compared after
        // falling back to default, as it is stored.
        loadAvailableLocales(StudioLib.getAppContext())
        val prevLocale = StudioLib.getRemoteConfig().getString("LAST_PACKS_CONFIG_LOCALE")
        val languageCode = ResourceUtils.getLanguageCode()
        // For example, a device set to "fr" with no "fr" asset resolves to "en"; with "en" stored,
        // that is no change.
        val locale = if (availableLocales.contains(languageCode)) languageCode else DEFAULT_LOCALE
        return locale != prevLocale
    }

    /**
     * Returns the locale of the packs config, falling back to the default one when it is not available
     */
    private fun resolveLocale(): String {
        // On a change the new locale is stored and returned; otherwise the stored value is checked
        // against the available locales.
        return if (isLocaleChanged()) {
            updateStoredLocale()
        } else {
            val storedLocale = StudioLib.getRemoteConfig().getString("LAST_PACKS_CONFIG_LOCALE")
            if (availableLocales.contains(storedLocale)) {
                storedLocale
            } else {
                // A stored locale that has no asset is reset to "en".
                StudioLib.getRemoteConfig().setString("LAST_PACKS_CONFIG_LOCALE", DEFAULT_LOCALE)
                DEFAULT_LOCALE
            }
        }
    }

    private fun updateStoredLocale(): String {
        val newLocale = ResourceUtils.getLanguageCode()
        val locale = if (availableLocales.contains(newLocale)) newLocale else DEFAULT_LOCALE

        // Remote config is written only when the value actually differs.
        if (locale != StudioLib.getRemoteConfig().getString("LAST_PACKS_CONFIG_LOCALE")) {
            StudioLib.getRemoteConfig().setString("LAST_PACKS_CONFIG_LOCALE", locale)
        }

        return locale
    }

    private fun pickRandomUrl(): String {
        // A single URL is returned directly; otherwise an index is drawn from a Random seeded with
        // the current millisecond. getUrl returns early before this when the list is empty.
        if (remoteUrls.size == 1) {
            return remoteUrls[0]
        } else {
            val now = System.currentTimeMillis()
            val random = Random(now)
            val index = random.nextInt(remoteUrls.size)
            return remoteUrls[index]
        }
    }

    private fun loadDefaultConfig(): PacksConfig {
        // Starts from an empty JSON object, so a read error, which is only logged, yields an empty
        // config.
        val config = createConfig(JsonObject())
        try {
            openStream(true).use { stream ->
                val obj = readJsonObject(stream)
                config.jsonObject = obj
            }
        } catch (e: Exception) {
            Logger.e(e)
        }

        return config
    }

    private fun loadCachedConfig(): PacksConfig? {
        // Returns null when there is no cache. Read errors are logged and yield a config holding
        // an empty JSON object.
        return if (isCacheAvailable()) {
            val config = createConfig(JsonObject())
            try {
                openStream(false).use { stream ->
                    val obj = readJsonObject(stream)
                    config.jsonObject = obj
                }
            } catch (e: Exception) {
                Logger.e(e)
            }

            config
        } else {
            null
        }
    }

    private fun loadConfig(): PacksConfig {
        val context = StudioLib.getAppContext()
        loadAvailableLocales(context)

        val cachedConfig = loadCachedConfig()
        // A non-empty cache wins and marks firstLoad as done; an empty or missing cache falls
        // through to the asset defaults.
        if (cachedConfig != null && !cachedConfig.isEmpty) {
            firstLoad = false

            return cachedConfig
        }

        return loadDefaultConfig()
    }

    companion object {
        private const val DEFAULT_LOCALE = "en"
    }
}

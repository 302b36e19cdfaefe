/*
 * Serves music packs to the shared PackManager base as a singleton. loadRemoteMusicPacks reads the
 * category config, flattens every category's packages into one list, copies path and install state
 * from copies already in PackRepository, records their ids in packIds and adds them. updatePacks
 * runs that full load only once, guarded by the base class's ready flag. isPackAvailable checks
 * the pack folder and its first listed file on disk. If any of those checks throws, it clears
 * isInstalled and returns false.
 */
package com.ixlevia.photostudio.utils

import android.content.res.Resources
import android.net.Uri
import app.context.StudioLib
import com.ixlevia.photostudio.data.MusicPackage
import com.ixlevia.photostudio.utils.config.MusicConfigLoader
import com.ixlevia.photostudio.utils.config.CategoriesConfig
import com.ixlevia.photostudio.utils.packs.PackManager
import store.PackRepository
import java.io.File

object MusicPackManager : PackManager<MusicPackage, Any>() {
    /**
     * Ids from the last successful remote load. It stays empty until loadRemoteMusicPacks
     * succeeds, and getExtraIds returns it for every content type.
     */
    private var packIds = intArrayOf()

    val instance: MusicPackManager
        get() = this

    override fun getTypeTitles(resources: Resources): Array<String> = emptyArray()

    /**
     * getExtraIds ignores its argument, so this yields packIds whatever type is asked for.
     */
    override fun getTypeIds(): IntArray = getExtraIds(14)

    override fun getSectionTitle(packId: Int): String = ""

    override fun getPackSubtitle(packId: Int): String = ""

    override fun isPackSupported(packId: Int): Boolean = true

    override fun savePack(item: MusicPackage) {
        PackRepository.save(listOf(item))
    }

    fun getPackFileNames(packId: Int): Array<String> = emptyArray()

    override fun getPackFolder(packId: Int): String = ""

    override fun getPackUri(packId: Int): Uri {
        // An unknown id gives Uri.EMPTY. Otherwise the API client's download URL for the pack is
        // parsed as it is.
        val pack = getPack(packId) ?: return Uri.EMPTY
        val packUrl = StudioLib.getApiClient().getDownloadUrl(pack)
        return Uri.parse(packUrl)
    }

    /**
     * Keeps category order and does not de-duplicate, so a pack listed in two categories appears
     * twice.
     */
    private fun flattenCategoryPacks(config: CategoriesConfig): List<MusicPackage> {
        return config.getCategories().flatMap { category ->
            category.packages
        }
    }

    fun loadRemoteMusicPacks() {
        try {
            // A config of another type makes this cast throw. The catch then only logs it, and
            // packIds and the pack set stay as they were.
            val config = MusicConfigLoader.instance.loadConfig(false) as CategoriesConfig
            val packs = flattenCategoryPacks(config)

            // Take over path and install state from packs that are already stored
            for (pack in packs) {
                // A reload replaces the pack objects, so local path and install state are carried
                // over from the stored copy. Ids not in the repository keep the remote values.
                if (PackRepository.contains(pack.packId)) {
                    val foundPack = PackRepository.get(pack.packId)
                    if (foundPack != null) {
                        pack.path = foundPack.path
                        pack.isInstalled = foundPack.isInstalled
                    }
                }
            }

            // packIds is replaced, not merged, so ids that the config no longer lists drop out of
            // getExtraIds.
            packIds = packs.map { it.packId }.toIntArray()
            addPacks(packs)
        } catch (e: Exception) {
            timber.log.Timber.e(e)
        }
    }

    override fun hasCustomSource(): Boolean = false

    override fun isSyncing(): Boolean = false

    fun loadPacks() {
        loadRemoteMusicPacks()
        // Runs even when the remote load failed and was only logged.
        notifyListeners()
    }

    override fun updatePacks(packList: MutableList<MusicPackage>) {
        addPacks(packList)
        // Only the first call that finds ready false triggers the full remote load. Every later
        // call just adds the packs it was given.
        if (ready.compareAndSet(false, true)) {
            loadPacks()
        }
    }

    override fun savePacks(packList: List<MusicPackage>) {
        PackRepository.save(packList)
    }

    override fun removePacks(newPackList: MutableList<MusicPackage>) {
        addPacks(newPackList)
        val hasCustomSource = hasCustomSource()
        for (pack in newPackList) {
            // hasCustomSource is always false here, so every pack passed in ends up unlocked.
            pack.isLocked = hasCustomSource && pack.isLocked
        }
    }

    override fun getExtraIds(contentType: Int): IntArray = packIds

    override fun reloadPacks() {}

    override fun isPackOfType(packId: Int, contentType: Int): Boolean {
        return packId in getPackIdsOfType(contentType)
    }

    /**
     * Checks are done in order: pack known, folder exists, folder readable, first pack file
     * exists, file readable.
     */
    override fun isPackAvailable(packId: Int): Boolean {
        if (StudioLib.isDebugMode()) timber.log.Timber.d("::::isPackAvailableToUse...")
        val pack = getPack(packId)
        if (pack == null) {
            timber.log.Timber.e(
                NullPointerException("Pack doesn't exists"),
                "::::Pack doesn't exists: packId %s", packId
            )
            return false
        }
        try {
            // An empty stored path falls back to the data dir plus the sku, e.g. sku "jazz" gives
            // "<data dir>/jazz".
            val packDir =
                if (pack.path.isNotEmpty()) pack.path else FileIOTools.getDataDirSafe(StudioLib.getAppContext()) + "/" + pack.sku
            val dir = File(packDir)
            if (!dir.exists()) {
                timber.log.Timber.d("pack_dir %s", packDir)
                throw Exception("Pack dir doesn't exists")
            }
            if (!dir.canRead()) {
                throw Exception("Can't read from pack directory")
            }
            val packFiles = getPackFileNames(packId)
            val packFile = File(packDir, packFiles[0])
            if (!packFile.exists()) {
                throw Exception("Pack file doesn't exits")
            }
            if (!packFile.canRead()) {
                throw Exception("Can't read pack file")
            }
        } catch (e: Exception) {
            // Every failed check lands here. The log records the data dir, the SD-card remote
            // setting and the install flag before the pack is marked not installed.
            timber.log.Timber.e(
                e,
                "data_dir %s, save_on_sdcard %s, packId %s, installed %s",
                FileIOTools.getDataDirSafe(StudioLib.getAppContext()),
                StudioLib.getRemoteConfig().getString("SAVE_ON_SDCARD2"),
                packId,
                pack.isInstalled
            )
            pack.isInstalled = false
            return false
        }
        if (StudioLib.isDebugMode()) timber.log.Timber.d("::::YES")
        return true
    }

    fun deletePack(pack: MusicPackage) {
        PackRepository.remove(pack)
    }

    override fun loadPacks(contentType: Int): List<MusicPackage> = ArrayList()

    override fun addPack(pack: MusicPackage) {
        super.addPack(pack)
        // Each added pack is also recorded as available, on top of the base class bookkeeping.
        availableIds.add(pack.packId)
    }

    /**
     * Every pack created this way gets content type 20. createPackWithVersion uses neither url nor
     * sku.
     */
    override fun createPack(id: Int, url: String, sku: String): MusicPackage =
        createPackWithVersion(id, url, sku, 20)

    /**
     * The !! throws if the base class has no default name for this id.
     */
    override fun getDefaultName(id: Int): String = super.getDefaultName(id)!!

    override fun createPackWithVersion(
        id: Int,
        url: String,
        sku: String,
        contentType: Int
    ): MusicPackage = MusicPackage(id, 0).apply {
        this.contentType = contentType
    }
}

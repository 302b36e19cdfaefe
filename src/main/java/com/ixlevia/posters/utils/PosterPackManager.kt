/*
 * Registers poster style packs and subscription products in the inherited pack registry, and
 * derives their locked state from purchases and remote config. updatePacks drives setup: it adds
 * the given packs, then loadPaidStyles creates packages for style ids named in config categories,
 * groups and tags, and initSubscriptionPacks adds the subscription products and sets the lock of
 * every stored pack from the subscription state. Packs with ids of at least 2000000 are also
 * mirrored into customStyleSet, and every change to that set synchronizes on the set. Lock changes
 * are written back through the product store, and isPackAvailable checks a pack's files on disk.
 */
package com.ixlevia.posters.utils

import android.content.res.Resources
import android.net.Uri
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.packs.PackManager
import com.ixlevia.photostudio.utils.packs.PackDescriptor
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.db.PosterPackageStore
import com.ixlevia.posters.utils.config.AppRemoteConfig
import app.context.StudioLib
import logging.Logger
import app.packlabel.FilterPackList
import app.packlabel.PackNames
import java.io.File
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class PosterPackManager : PackManager<ContentItem<*>, Any>() {
    /**
     * Holds registered packs with ids of at least 2000000, in insertion order; addPack,
     * initSubscriptionPacks and resetPack keep it in step with the registry.
     */
    private val customStyleSet: MutableSet<ContentItem<*>> = Collections.synchronizedSet(LinkedHashSet<ContentItem<*>>())

    /**
     * Requires the product store to be a PosterPackageStore; any other store makes the cast throw.
     */
    val databasePackIds: List<Int>
        get() = (StudioLib.getProductStore<PSPackage>() as PosterPackageStore).newPackageIds

    val customStyle: Set<ContentItem<*>>
        get() = synchronized(customStyleSet) {
            customStyleSet
        }

    override fun getTypeTitles(resources: Resources): Array<String> {
        return arrayOf()
    }

    /**
     * AppPackage instances and unknown ids give an empty array; any other pack must carry a
     * PackDescriptor as its content, or the cast throws.
     */
    fun getPackFileNames(packId: Int): Array<String> {
        val p = getPack(packId)
        if (p != null && p !is AppPackage) {
            return (p.content as PackDescriptor).fileNames
        }
        return arrayOf()
    }

    override fun getSectionTitle(packId: Int): String {
        return ""
    }

    override fun getPackSubtitle(packId: Int): String = ""

    override fun isPackSupported(packId: Int): Boolean = true

    override fun getTypeIds(): IntArray {
        // Popular ids from config, filtered to those with a registered pack.
        return getExtraIds(14)
    }

    fun hasCustomStyles(): Boolean {
        return customStyleSet.isNotEmpty()
    }

    /**
     * loadPaidStyles runs first, so the style packages it creates are already registered when
     * initSubscriptionPacks looks up stored packs and overwrites their lock and install state.
     */
    protected fun initializeStyles() {
        loadPaidStyles()
        initSubscriptionPacks()
    }

    /**
     * Duplicates across categories, groups or tags are kept here; loadPaidStyles removes them by
     * collecting into a LinkedHashSet.
     */
    private fun collectCategoryStyleIds(config: AppRemoteConfig): List<Int> {
        val categories = config.categories
        val styleIds: MutableList<Int> = ArrayList<Int>()
        for (category in categories) {
            styleIds.addAll(category.styleIds)
        }
        return styleIds
    }

    private fun collectGroupStyleIds(config: AppRemoteConfig): List<Int> {
        val categories = config.groups
        val styleIds: MutableList<Int> = ArrayList<Int>()
        for (category in categories) {
            styleIds.addAll(category.styleIds)
        }
        return styleIds
    }

    private fun collectTagStyleIds(): List<Int> {
        val tags = PackRepository.getInstance().items
        val styleIds: MutableList<Int> = ArrayList<Int>()
        for (tag in tags) {
            styleIds.addAll(tag.packs)
        }
        return styleIds
    }

    /**
     * Copies the pack ids of content types 4, 8 and 17 into availableIds, skipping any type that
     * has no map; initSubscriptionPacks calls it while holding the lock on this manager.
     */
    private fun addCachedPackIds() {
        if (packsByType.get(4) != null) {
            availableIds.addAll(packsByType.get(4)!!.keys)
        }
        if (packsByType.get(8) != null) {
            availableIds.addAll(packsByType.get(8)!!.keys)
        }

        if (packsByType.get(17) != null) {
            availableIds.addAll(packsByType.get(17)!!.keys)
        }
    }

    /**
     * Keeps the order of the popular list from config. For type 14 every popular id that has a
     * registered pack is kept, duplicates included. For other types each popular id consumes at
     * most one matching pack of that type, so popular [5, 3, 5] against packs [3, 5] yields [5,
     * 3].
     */
    override fun getExtraIds(contentType: Int): IntArray {
        val config = StudioLib.getPacksConfig().load(false) as AppRemoteConfig
        val popularIds = config.popularIds
        if (popularIds != null && popularIds.isNotEmpty()) {
            val result: MutableList<Int> = ArrayList<Int>()
            if (contentType == 14) {
                for (id in popularIds) {
                    if (getPack(id) != null) {
                        result.add(id)
                    }
                }
            } else {
                val packs: MutableList<ContentItem<*>> = ArrayList(getPacksOfType(contentType))
                var iterator = packs.iterator()
                for (id in popularIds) {
                    while (iterator.hasNext()) {
                        if (id == iterator.next().packId) {
                            result.add(id)
                            // Removing the matched pack stops a repeated popular id from matching
                            // the same pack again.
                            iterator.remove()
                            break
                        }
                    }
                    // A fresh iterator makes the next id search the remaining packs from the
                    // start.
                    iterator = packs.iterator()
                }
            }
            return result.toIntArray()
        }
        // A null or empty popular list gives an empty array for every content type.
        return IntArray(0)
    }

    override fun loadPacks(contentType: Int): List<PSPackage> {
        return ArrayList<PSPackage>()
    }

    /**
     * Every added pack also becomes available, and ids of at least 2000000 are mirrored into
     * customStyleSet.
     */
    override fun addPack(pack: ContentItem<*>) {
        super.addPack(pack)
        availableIds.add(pack.packId)
        if (isBizStyleId(pack.packId)) {
            synchronized(customStyleSet) {
                customStyleSet.add(pack)
            }
        }
    }

    private fun initSubscriptionPacks() {
        addPacks(FilterPackList().buildItems())

        // Four subscription products, ids 7777 to 7780, registered with empty urls and fixed skus.
        val premium = createPack(7777, "", "premium_subscription")
        val vip3m = createPack(7778, "", "vipsubscription_monthly_3m")
        val vip12m = createPack(7779, "", "vipsubscription_monthly_12m")
        val pro = createPack(7780, "", "play_pass_iap")

        addPack(premium)
        addPack(vip3m)
        addPack(vip12m)
        addPack(pro)

        val products = StudioLib.getProductStore<PSPackage>()
        val premiumPurchased = products.isPurchased(premium.packId)
        val vip3mPurchased = products.isPurchased(vip3m.packId)
        val vip12mPurchased = products.isPurchased(vip12m.packId)
        val playPassPurchased = products.isPurchased(pro.packId)

        // True when any of premium, 3-month, 12-month or play pass is purchased.
        val hasActiveReleaseSubscription = (premiumPurchased || vip3mPurchased || vip12mPurchased) || playPassPurchased

        synchronized(customStyleSet) {
            // Rebuilt below from the product store, so an earlier set entry survives only if the
            // store still lists its pack.
            customStyleSet.clear()
        }

        val packs = StudioLib.getProductStore<PSPackage>().getAllPacks()

        for (psp in packs) {
            var item = getPack(psp.packId)
            // Missing packs are created from the stored record: ids of at least 1000000 become
            // AppPackage with content type 19, others PSPackage with type 14. An id such as
            // 1500000 is created as a style package but is not mirrored into customStyleSet, whose
            // threshold is 2000000.
            if (item == null) {
                item = if (isAppStyleId(psp.packId)) {
                    createBizStylePackage(psp.packId)
                } else {
                    createPack(psp.packId, psp.description, psp.sku)
                }
                item.setLocked(psp.isLocked)
                addPack(item)
            }
            // A pack is locked only when no subscription is active and its sku is paid.
            // This replaces the stored value for every pack.
            item.setLocked(!hasActiveReleaseSubscription && packNames.contains(psp.sku))
            // Path and installed flag are copied from the store for every pack, new or already
            // registered.
            item.path = psp.path
            item.isInstalled = psp.isInstalled
            if (isBizStyleId(item.packId)) {
                synchronized(customStyleSet) {
                    customStyleSet.add(item)
                }
            }
        }

        // Each of the first three subscription packs is unlocked exactly when its own product is
        // purchased.
        synchronized(this) {
            addCachedPackIds()
            premium.setLocked(!premiumPurchased)
            vip3m.setLocked(!vip3mPurchased)
            vip12m.setLocked(!vip12mPurchased)
        }
    }

    override fun getPackUri(packId: Int): Uri {
        // Unknown ids give Uri.EMPTY; known ones parse the download url from the API client.
        var uri: Uri? = Uri.EMPTY
        val pack = getPack(packId)
        if (pack != null) {
            uri = Uri.parse(StudioLib.getApiClient().getDownloadUrl(pack))
        }
        return uri!!
    }

    /**
     * Returns true only when the pack directory and the first file named by getPackFileNames both
     * exist and are readable. The directory is the pack's path, or the data directory plus "/"
     * plus the sku when the path is empty. Unknown ids return false without touching any state.
     */
    override fun isPackAvailable(packId: Int): Boolean {
        if (AppConstants.isProVersion) Logger.d("::::isPackAvailableToUse...")
        val psPack = getPack(packId)
        if (psPack == null) {
            Logger.e(NullPointerException("Pack doesn't exists"), "packId: " + packId)
            return false
        }
        try {
            var packDir: String? = ""
            if (psPack.path.isNotEmpty()) {
                packDir = psPack.path
            } else {
                packDir = FileIOTools.getDataDirSafe(StudioLib.getAppContext()) + "/" + psPack.sku
            }
            val pdf = File(packDir)
            if (!pdf.exists()) {
                // Records the missing directory as a log key, so the report logged in the catch
                // carries it.
                LogFacade.setStringKey("pack_dir", packDir)
                throw Exception("Pack dir doesn't exists")
            }
            if (!pdf.canRead()) {
                throw Exception("Can't read from pack directory")
            }
            // An empty name list, as for an AppPackage, makes fileNames[0] throw; the catch below
            // then reports the pack as unavailable.
            val fileNames = getPackFileNames(packId)
            val packFile = File(packDir, fileNames[0])
            if (!packFile.exists()) {
                throw Exception("Pack file doesn't exits")
            }
            if (!packFile.canRead()) {
                throw Exception("Can't read pack file")
            }
        } catch (e: Exception) {
            Logger.e(e,
                "data_dir: " + FileIOTools.getDataDirSafe(StudioLib.getAppContext()),
                "packId: " + packId,
                "installed: " + psPack.isInstalled + ", " +
                        "save_on_sdcard: " + StudioLib.getRemoteConfig().getString("SAVE_ON_SDCARD2")
            )

            // Any failed check clears the installed flag before returning false.
            psPack.isInstalled = false
            return false
        }
        if (AppConstants.isProVersion) Logger.d("::::YES")
        return true
    }

    override fun isPackOfType(packId: Int, contentType: Int): Boolean {
        // Linear search over the id array for the type.
        return getPackIdsOfType(contentType).contains(packId)
    }

    override fun getPackIdsOfType(contentType: Int): IntArray {
        // Type 18 is the fixed PACK_IDS list. Type 13 is the style ids of the "whatsnew" category,
        // or an empty array when that category is absent.
        return if (contentType == 18) {
            PACK_IDS
        } else if (contentType == 13) {
            App.getSettings().getCategory("whatsnew")?.styleIds?.toIntArray() ?: IntArray(0)
        } else {
            super.getPackIdsOfType(contentType)
        }
    }

    /**
     * Collects every locked pack of every type, skipping null entries, and sets them all to
     * hasCustomSource(). If all four subscriptions are locked they stay locked; if any
     * subscription is unlocked, every one of them becomes unlocked and the change is persisted.
     */
    override fun reloadPacks() {
        val hasCustomSource = hasCustomSource()
        val packs = mutableListOf<ContentItem<*>>()
        for (type in packsByType.keys) {
            val typePacks = packsByType.get(type)!!
            for (item in typePacks.values) {
                if (item != null && item.isLocked) {
                    packs.add(item)
                }
            }
        }

        setPurchasedAndSave(packs, hasCustomSource)
    }

    /**
     * Applies the flag in memory first, then persists it for the same ids through updateLock under
     * the "lock" key.
     */
    override fun setPurchasedAndSave(packList: List<ContentItem<*>>, isLocked: Boolean) {
        for (item in packList) {
            item.setLocked(isLocked)
        }

        val paidStyles: MutableList<Int> = ArrayList<Int>(packList.size)
        for (p in packList) {
            paidStyles.add(p.packId)
        }

        StudioLib.getProductStore<PSPackage>().updateLock("lock", isLocked, paidStyles)
    }

    override fun hasCustomSource(): Boolean {
        // True only when all four subscription packs are locked, that is, when no subscription is
        // unlocked.
        return isPackLocked(7777) && isPackLocked(7778) && isPackLocked(7779) && isPackLocked(7780)
    }

    // A subscription pack not registered yet counts as locked.
    private fun isPackLocked(packId: Int): Boolean = getPack(packId)?.isLocked ?: true

    override fun isSyncing(): Boolean {
        // True once any of packs 7777, 7778 or 7779 is registered.
        return getPack(7777) != null || getPack(7778) != null || getPack(7779) != null
    }

    override fun getPackType(packId: Int): Int {
        // Ids in PACK_IDS report type 18 before the base lookup runs.
        if (isPackOfType(packId, 18)) return 18

        return super.getPackType(packId)
    }

    /**
     * Only pack 7780 has extras: the packs named by every sku in packNames except its own. It
     * first makes sure the product store holds a record for 7780.
     */
    override fun getExtraPacks(packId: Int): Collection<ContentItem<*>?> {
        if (packId == 7780) {
            // Copied so that removing the play pass sku leaves packNames unchanged.
            val setNames = packNames.toMutableSet()
            setNames.remove("play_pass_iap")

            if (!StudioLib.getProductStore<PSPackage>().hasPack(packId)) {
                savePack(createPack(packId, "", ""))
            }

            val list = ArrayList<ContentItem<*>?>(setNames.size)
            for (name in setNames) {
                // Names with no registered pack add null entries.
                list.add(getPackByName(name))
            }
            return list
        }
        return emptyList()
    }

    override fun createPack(id: Int, url: String, sku: String): PSPackage {
        // Packs created without an explicit type get content type 14.
        return createPackWithVersion(id, url, sku, 14)
    }

    override fun createPackWithVersion(id: Int, url: String, sku: String, contentType: Int): PSPackage {
        val psp = PSPackage(id, url, sku, 0)
        psp.contentType = contentType
        return psp
    }

    override fun savePack(pack: ContentItem<*>) {
        StudioLib.getProductStore<ContentItem<*>>().savePack(pack)
    }

    /**
     * Listeners are notified only on the first call, when ready flips from false to true; later
     * calls update packs and locks silently.
     */
    override fun updatePacks(packList: List<ContentItem<*>>) {
        addPacks(packList)
        initializeStyles()

        if (ready.compareAndSet(false, true)) {
            notifyListeners()
        }
    }

    /**
     * Adds the given packs, stamps the update time, and replaces the store's new-package ids with
     * exactly their ids.
     */
    override fun removePacks(newPackList: List<ContentItem<*>>) {
        addPacks(newPackList)
        StudioLib.getRemoteConfig().setLong("LAST_TIME_WHATS_NEW_UPDATED", System.currentTimeMillis())
        (StudioLib.getProductStore<PSPackage>() as PosterPackageStore).clearNewPackages()
        for (item in newPackList) {
            (StudioLib.getProductStore<PSPackage>() as PosterPackageStore).addNewPackage(item.packId)
        }
        // A pack stays locked only if it was locked and all subscriptions are locked: a locked
        // pack becomes unlocked once premium is purchased.
        val locked = hasCustomSource()
        for (item in newPackList) {
            item.setLocked(locked && item.isLocked)
        }
    }

    /**
     * Gathers style ids from categories, groups and tags in first-seen order, skipping 0 and ids
     * that are already registered, and creates an AppPackage for each. Paid ids get their lock set
     * only when at least one new package was created. Any exception is logged and swallowed, so
     * locks set before the failure remain in place.
     */
    fun loadPaidStyles(initLockedStyleWithSubscriptionState: Boolean = false) {
        try {
            val posterConfig = StudioLib.getPacksConfig().load(false) as AppRemoteConfig
            val packIds = LinkedHashSet<Int>()
            packIds.addAll(collectCategoryStyleIds(posterConfig))
            packIds.addAll(collectGroupStyleIds(posterConfig))
            packIds.addAll(collectTagStyleIds())
            val addedStyleIds: MutableList<Int> = ArrayList<Int>()
            for (packId in packIds) {
                if (packId != 0 && getPack(packId) == null) {
                    addedStyleIds.add(packId)
                }
            }
            val customStyles: MutableMap<Int, AppPackage> = LinkedHashMap<Int, AppPackage>()
            for (packId in addedStyleIds) {
                customStyles.put(packId, createBizStylePackage(packId))
            }
            if (customStyles.size > 0) {
                // With the default false argument, paid styles are locked. With true, they are
                // locked only when every subscription is locked, so a purchased premium leaves
                // them unlocked.
                val locked = !initLockedStyleWithSubscriptionState || hasCustomSource()
                for (packId in posterConfig.paidIds) {
                    // A paid id may refer to a newly created package or to one registered earlier.
                    var style: ContentItem<*>? = customStyles.get(packId)
                    if (style == null) {
                        style = getPack(packId)
                    }
                    if (style == null) {
                        Logger.w("Style with id " + packId + " found only in paidStyles. It should be declared in category or removed.")
                    } else {
                        style.setLocked(locked)
                    }
                }
                // New packages are registered only after their locks are set.
                addPacks(ArrayList<AppPackage>(customStyles.values))
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Style ids of at least 2000000 are removed from customStyleSet and from their type map, and
     * deleted from the store; other packs go through the base reset.
     */
    override fun resetPack(pack: ContentItem<*>) {
        if (isBizStyleId(pack.packId)) {
            synchronized(customStyleSet) {
                customStyleSet.remove(pack)
            }
            packsByType.get(pack.contentType)?.remove(pack.packId)
            (StudioLib.getProductStore<PSPackage>() as PosterPackageStore).deletePackage(pack.packId)
        } else {
            super.resetPack(pack)
        }
    }

    override fun getPackUrl(packId: Int): String {
        val pack = getPack(packId)
        if (pack != null) {
            // A relative path built from the sku, such as "packages/<sku>.jpg"; unknown ids give
            // an empty string.
            return "packages/" + pack.sku + ".jpg"
        }
        return ""
    }

    override fun getPackTitleId(packId: Int): Int {
        // Packs whose recorded type is 0 take their title resource from PackNames.
        if (typeByPackId.get(packId) == 0) return PackNames.packTitleResId(
            packId
        )
        return super.getPackTitleId(packId)
    }

    override fun getDefaultName(id: Int): String {
        val res = StudioLib.getAppContext().getResources()
        // Ids 2000 to 2012 map to string resources. Any other id uses PackNames, then the base
        // name when that title is empty, and an empty string if the base returns null.
        when (id) {
            2000 -> return res.getString(R.string.decor_0_pack_name)
            2001 -> return res.getString(R.string.decor_1_pack_name)
            2002 -> return res.getString(R.string.decor_2_pack_name)
            2003 -> return res.getString(R.string.decor_3_pack_name)
            2004 -> return res.getString(R.string.decor)
            2005 -> return res.getString(R.string.decor_5_pack_name)
            // Ids 2006 to 2008 share one resource and are told apart by a numeric suffix: 2007
            // gives that name followed by " 2".
            2006 -> return String.format("%s 1", res.getString(R.string.decor_6_pack_name))
            2007 -> return String.format("%s 2", res.getString(R.string.decor_6_pack_name))
            2008 -> return String.format("%s 3", res.getString(R.string.decor_6_pack_name))
            2009 -> return res.getString(R.string.social_networks)
            2010 -> return res.getString(R.string.beauty)
            2011 -> return res.getString(R.string.geometry)
            2012 -> return res.getString(R.string.swipe_up)
            else -> {
                val name = PackNames.packTitle(id)
                if (name.isEmpty()) return super.getDefaultName(id) ?: ""
                else return name
            }
        }
    }

    companion object {
        /**
         * Ids reported as content type 18 by getPackIdsOfType and getPackType.
         */
        private val PACK_IDS = intArrayOf(
            1000801, 1000802, 1000803, 1000804, 1000805,
            1000806, 1000807, 1000808, 1000809, 1000810
        )

        /**
         * The sku is built from the id, so 2000005 gives "biz_style_v9_2000005", and content type
         * 19 is set.
         */
        fun createBizStylePackage(packId: Int): AppPackage {
            val name = "biz_style_v9_" + packId
            val packageApp = AppPackage(packId, "", name)
            packageApp.contentType = 19
            return packageApp
        }

        fun isBizStyleId(packId: Int): Boolean {
            // Every id passing this check also passes isAppStyleId.
            return packId >= 2000000
        }

        @JvmStatic
        fun isAppStyleId(packId: Int): Boolean {
            return packId >= 1000000
        }
    }
}

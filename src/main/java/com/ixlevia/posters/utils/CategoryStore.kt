/*
 * Keeps categories from the packs config in a sku-keyed map whose order is the display order,
 * loading it on first read when it is empty. Each access locks on the map itself, and
 * loadCategories takes the same lock, which is reentrant, so it can run inside those blocks.
 * getVisibleCategories builds a fresh list on each call: it adjusts whatsnew and simple_style,
 * drops excluded entries, and puts whatsnew first.
 */
package com.ixlevia.posters.utils

import app.context.StudioLib
import com.ixlevia.photostudio.utils.TimeUtils
import com.ixlevia.posters.utils.config.AppRemoteConfig
import posters.config.Category

class CategoryStore {

    /**
     * Putting a value under an existing sku keeps that entry's place; a new sku goes to the end.
     */
    private val categories: MutableMap<String, Category> = LinkedHashMap()

    fun put(category: Category) {
        synchronized(categories) { categories[category.sku] = category }
    }

    fun putCategory(category: Category, putFirst: Boolean) {
        synchronized(categories) {
            if (putFirst) {
                // A linked map can only append, so moving an entry to the front needs a rebuild:
                // with order a, b, c, putting b first gives b, a, c.
                val tmpCategories = LinkedHashMap(categories)
                tmpCategories.remove(category.sku)
                categories.clear()
                categories[category.sku] = category
                categories.putAll(tmpCategories)
            } else {
                categories[category.sku] = category
            }
        }
    }

    fun getCategory(categorySku: String): Category? {
        return synchronized(categories) {
            // Loads only when the map is empty, so a sku missing from a filled map returns null
            // without a reload.
            if (categories.isEmpty()) loadCategories()
            categories[categorySku] } }

    fun getVisibleCategories(
        excludeFavorite: Boolean,
        excludePopular: Boolean = false,
        excludeAds: Boolean = false,
        excludeWhatsNewIfNeed: Boolean = false
    )
            : List<Category> {
        synchronized(categories) {
            if (categories.isEmpty()) loadCategories()
            val res = ArrayList(categories.values)
            // добавим работы добавленные в базу
            val databasePackIds: MutableList<Int> = ArrayList((StudioLib.getPacksStore() as PosterPackManager).databasePackIds)
            if (databasePackIds.isNotEmpty()) {
                val whatsNew: Category? = res.firstOrNull { it.sku == "whatsnew" }
                // Ids are sorted largest first, so 3, 9, 5 becomes 9, 5, 3. The whatsnew entry in
                // res is the same object the map holds.
                if (databasePackIds.size > 1) {
                    databasePackIds.sortWith(ReverseIntComparator())
                }
                whatsNew?.addIds(databasePackIds, false, true)
            }
            if (excludeWhatsNewIfNeed) {
                val whatsNew = res.firstOrNull { it.sku == "whatsnew" }
                if (whatsNew != null) {
                    val lastTimeUpdated: Long = StudioLib.getRemoteConfig().getLong("LAST_TIME_WHATS_NEW_UPDATED")
                    val posterConfig: AppRemoteConfig = StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig
                    // A stored time of zero counts as elapsed. Because the reset writes zero,
                    // later calls keep dropping whatsnew for as long as that value stays zero.
                    if (lastTimeUpdated == 0L || TimeUtils.isIntervalElapsed(lastTimeUpdated, posterConfig.whatsNewShowTime)) {
                        StudioLib.getRemoteConfig().putLong("LAST_TIME_WHATS_NEW_UPDATED", 0)
                        res.remove(whatsNew)
                    }
                }
            }


            // merge the ids of all subcategories of the simple style category into one list
            val index = res.indexOfFirst { it.sku == "simple_style" }
            // When simple_style is absent, the index is -1 and getOrNull returns null, so nothing
            // happens. Otherwise subcategory ids are joined in order, so 1, 2 and 3 give 1, 2, 3.
            // Only res changes, not the map.
            res.getOrNull(index)?.let { simpleCategory ->
                val simpleItems = simpleCategory.subcategories?.flatMap { it.ids!! }?.toList() ?: (simpleCategory.ids ?: arrayListOf())
                res[index] = Category(
                    sku = simpleCategory.sku,
                    ids = simpleItems,
                    title = simpleCategory.title,
                    subcategories = simpleCategory.subcategories,
                    emptyList(),
                    tags = simpleCategory.tags)
            }

            if (excludeFavorite) {
                res.firstOrNull { it.sku == "favorites" }?.let {
                    res.remove(it)
                }
            }
            if (excludePopular) {
                res.firstOrNull { it.sku == "popular" }?.let {
                    res.remove(it)
                }
            }
            // The stable sort moves whatsnew to the front and keeps the others in map order.
            // Entries without styleIds are then dropped, except ads when excludeAds is false.
            return res
                    .sortedWith { a: Category, b: Category -> compareWhatsNewFirst(a, b) }
                    .filter { category: Category -> category.styleIds.isNotEmpty() || (!excludeAds && category.sku == "ads") }
        }
    }


    private fun compareWhatsNewFirst(a: Category, b: Category): Int {
            return compareValues(b.sku == "whatsnew", a.sku == "whatsnew")
    }

    /** The first category that lists the style, or null. */
    fun findStyle(styleId: Int): Category? = synchronized(categories) { categories.values.firstOrNull { it.hasId(styleId) } }

    /**
     * Matches by title and, like findStyle, does not load when the map is empty.
     */
    fun findByName(name: String): Category? {
        return synchronized(categories) { categories.values.firstOrNull { it.title == name } }
    }

    fun loadCategories() {
        val config = StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig
        var categories: List<Category?> = config.categories
        // An empty list triggers one cache clear and reload before it is read again. A null entry
        // throws at the !! below.
        if (categories.isEmpty()) {
            (StudioLib.getPacksConfig() as com.ixlevia.photostudio.utils.config.BaseConfigLoader<*>).clearCache()
            StudioLib.getPacksConfig().load(false)
            categories = config.categories
        }
        val updatedCategories: MutableList<Category> = ArrayList()
        for (category in categories) {
            updatedCategories.add(category!!)
        }

        // The list is built outside the lock, then the map is cleared and refilled in one locked
        // step. When skus repeat, the last value wins at the first entry's place.
        synchronized(this.categories) {
            this.categories.clear()
            for (category in updatedCategories) {
                this.categories[category.sku] = category
            }
        }
    }

    private class ReverseIntComparator: Comparator<Int> {
        override fun compare(a: Int, b: Int): Int {
            return compareValues(b, a)
        }
    }
}

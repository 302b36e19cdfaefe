package app.posters.model

import app.context.StudioLib
import com.ixlevia.photostudio.data.Tag
import posters.config.BannerConfig
import posters.config.Category
import posters.config.ConfigVideoTutorials

/**
 * mainScreenOrder is filtered once, during construction. Assigning it later skips that filtering.
 */
class MainScreenContent (
    val groups : List<Category> = emptyList<Category>(),
    val tags: List<Tag> = emptyList<Tag>(),
    val categories: List<Category> = ArrayList(),
    val videoTutorials : ConfigVideoTutorials = ConfigVideoTutorials(),
    val banners : List<BannerConfig> = emptyList(),
    var mainScreenOrder: List<String> = ArrayList()
) {
    init {
        updateMainScreenOrder()
    }

    /**
     * The entry at position must be a category sku. Entries such as "tags", "search" or "banner…"
     * match no category, so `!!` throws.
     */
    fun getGroupAt(position: Int): Category {
        val id = mainScreenOrder[position]
        return categories.firstOrNull { it.sku == id }!!
    }

    fun getOrderCount(): Int {
        return mainScreenOrder.size
    }

    // Keeps only the order entries that have content to show
    private fun updateMainScreenOrder() {
        val categoriesMap = categories.associateBy { it.sku }
        val existingItemsInOrder = mutableSetOf<String>()

        // This mutates the shared "whatsnew" category in place, keeping only style ids the pack
        // store knows. The entry itself stays in the order even if none remain.
        if (categoriesMap.containsKey("whatsnew")) {
            categoriesMap["whatsnew"]?.styleIds?.retainAll { isCategoryEnabled(it) }
        }

        for (itemName in mainScreenOrder) {
            // Branch order matters. A name that matches a banner group becomes "banner<name>" even
            // when a category has the same sku.
            when {
                itemName == "whatsnew" && categoriesMap.containsKey(itemName) -> {
                    existingItemsInOrder.add(itemName)
                }
                itemName == "tags" && tags.isNotEmpty() -> {
                    existingItemsInOrder.add(itemName)
                }
                itemName == "groups" && groups.isNotEmpty() -> {
                    existingItemsInOrder.add(itemName)
                }
                itemName == "videotutorials" && videoTutorials.videos.isNotEmpty() -> {
                    existingItemsInOrder.add(itemName)
                }
                itemName == "search" -> {
                    existingItemsInOrder.add(itemName)
                }
                banners.isNotEmpty() && banners.any { it.bannerGroup == itemName} -> {
                    existingItemsInOrder.add("banner$itemName")
                }
                categoriesMap.containsKey(itemName) -> {
                    existingItemsInOrder.add(itemName)
                }
            }
        }

        // The linked set drops repeats and keeps first-seen order. Unknown names vanish. Example:
        // ["search", "tags", "x", "search"] with no tags and no "x" category gives ["search"].
        mainScreenOrder =  existingItemsInOrder.toList()
    }

    companion object {
        /**
         * A style id counts as enabled only when the pack store knows it with a content type.
         */
        private fun isCategoryEnabled(id: Int): Boolean {
            val styleCategoryId = StudioLib.getPackageStore().getPack(id)?.contentType ?: 0
            return styleCategoryId != 0
        }
    }
}

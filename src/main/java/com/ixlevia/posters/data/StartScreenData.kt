/*
 * Holds the start-screen content and reduces the requested section order to sections that actually
 * have something to show. Construction runs validation, which rewrites mainScreenOrder and prunes
 * the whatsnew category's styleIds in place. itemCount and getCategoryByPosition then read that
 * filtered list, so positions refer to the validated order.
 */
package com.ixlevia.posters.data

import com.ixlevia.photostudio.data.Tag
import posters.config.BannerConfig as BannerInfo
import posters.config.Category as SkuConfig
import posters.config.ConfigVideoTutorials as VideoTutorials

class StartScreenData(
        val groupList: List<SkuConfig> = emptyList(),
        val tagList: List<Tag> = emptyList(),
        val categoriesList: List<SkuConfig> = mutableListOf(),
        val videoTutorials: VideoTutorials = VideoTutorials(),
        val banners: List<BannerInfo> = emptyList(),
        mainScreenOrder: List<String> = mutableListOf()
) {
    /**
     * Declared before init so the constructor value is set before validation reads it and replaces
     * it; only validation writes it afterwards.
     */
    var mainScreenOrder: List<String> = mainScreenOrder
        private set

    init {
        validation()
    }

    val itemCount: Int
        get() = mainScreenOrder.size

    /**
     * The key at position must be a category sku; tags, groups, videotutorials, search or
     * banner-prefixed keys make the !! throw.
     */
    fun getCategoryByPosition(position: Int): SkuConfig {
        val key = mainScreenOrder[position]
        return categoriesList.firstOrNull { it.sku == key }!!
    }

    private fun validation() {
        val categoriesMap = categoriesList.associateBy { it.sku }

        // A set keeps each key once in first-seen order, e.g. search, tags, search with an empty
        // tagList becomes just search.
        val validOrder = mutableSetOf<String>()

        val customList = categoriesMap["whatsnew"]?.styleIds
        // Drops style ids whose pack is missing or has contentType 0, changing the whatsnew
        // category's own list.
        customList?.removeAll { (app.context.StudioLib.getPackageStore().getPack(it)?.contentType ?: 0) == 0 }

        for (key in mainScreenOrder) {
            when {
                key == "whatsnew" && categoriesMap.containsKey(key) -> {
                    validOrder.add(key)
                }
                key == "tags" && tagList.isNotEmpty() -> {
                    validOrder.add(key)
                }
                key == "groups" && groupList.isNotEmpty() -> {
                    validOrder.add(key)
                }
                key == "videotutorials" && videoTutorials.videos.isNotEmpty() -> {
                    validOrder.add(key)
                }
                key == "search" -> {
                    validOrder.add(key)
                }
                else -> {
                    // Banner groups win over categories and get a prefix, e.g. key top with a
                    // banner in group top becomes bannertop.
                    if (banners.any { it.bannerGroup == key }) {
                        validOrder.add("banner$key")
                    } else if (categoriesMap.containsKey(key)) {
                        validOrder.add(key)
                    }
                }
            }
        }

        mainScreenOrder = validOrder.toList()
    }

    companion object
}

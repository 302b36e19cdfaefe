package com.ixlevia.photostudio.data.repository

import app.context.StudioLib
import com.ixlevia.photostudio.data.ContentInfo
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.KeywordRegistry
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.PackageListUtils
import com.ixlevia.photostudio.utils.config.Keyword
import com.ixlevia.photostudio.utils.extensions.containsIgnoreCase
import com.ixlevia.photostudio.utils.packs.PackManager

/**
 * Class to search packages
 */
class PackageSearch {

    /**
     * Result of packages search
     */
    data class SearchResult(val matchPackages: List<ContentItem<*>>, val similarPackages: List<ContentItem<*>>) {
        /**
         * True only when both the main and similar lists are empty.
         */
        fun isEmpty(): Boolean {
            return matchPackages.isEmpty() && similarPackages.isEmpty()
        }
    }

    /**
     * Search packages by id, name, keywords, tags and categories
     *
     * @param query search string
     * @param contentType content type, 14 means packages of every type
     *
     * @return result of search [SearchResult]
     *
     * @see PackManager
     */
    fun searchPackages(query: String, contentType: Int): SearchResult {
        // The query is trimmed once here, so every matcher sees it without leading or trailing
        // spaces.
        val q = query.trim()
        val packManager = StudioLib.getPacksStore()
        // 14 selects packs of every type; any other value restricts the results to that content
        // type. The keyword, tag and category helpers repeat the same check.
        val packages = if (contentType == 14) {
            packManager.getAvailablePacks()
        } else {
            packManager.getPacksOfType(contentType)
        }
        // A numeric query also matches by pack id. For a non-numeric query, ids are compared
        // against -1.
        val matchByIdOrName = packages
            .asSequence()
            .filter { item -> matchesItem(q, item) }
            .toSet()
        val matchByKeyword = KeywordRegistry.getKeywords()
            .asSequence()
            .filter { keyword -> matchesKeyword(q, keyword) }
            .flatMap { keyword -> getPackagesByKeyword(packManager, contentType, keyword) }
            .toSet()
        val matchBySimilarTags: List<ContentItem<*>>
        // Similar packs are looked up only when no keyword matched; any keyword hit leaves the
        // similar list empty.
        if (matchByKeyword.isEmpty()) {
            val tags = PackRepository.getInstance().items
                .asSequence()
                .filter { tag -> matchesTag(q, tag) }
                .flatMap { tag -> getPackagesByTag(packManager, contentType, tag) }
            val categories = packManager.groups2
                .asSequence()
                .filter { category -> matchesCategory(q, category) }
                .flatMap { category -> filterByCategory(contentType, packages.asSequence(), category) }
            // Tag and category hits are merged into one set. Packs already in the main result are
            // then removed, so a pack appears in at most one of the two lists.
            matchBySimilarTags = (tags + categories).toMutableSet()
                .apply {
                    removeAll(matchByIdOrName)
                    removeAll(matchByKeyword)
                }
                .let { packs -> PackageListUtils.sortPacksByType(packs, StudioLib.getPacksStore().typeIds) }
        } else {
            matchBySimilarTags = emptyList()
        }

        // The `+` on the two sets drops packs found both by id or name and by keyword, before
        // sorting by type ids.
        return SearchResult(
            (matchByIdOrName + matchByKeyword).toList().let { packs -> PackageListUtils.sortPacksByType(packs, StudioLib.getPacksStore().typeIds) },
            matchBySimilarTags
        )
    }

    /**
     * Function to check whether package relates to search criterion or not
     */
    private fun matchesItem(q: String, item: ContentItem<*>): Boolean = item.title.containsIgnoreCase(q) || item.packId == q.toIntOrNull() ?: -1

    /**
     * Function to check whether keyword relates to search criterion or not
     */
    private fun matchesKeyword(q: String, keyword: Keyword): Boolean =
        keyword.name.containsIgnoreCase(q) || keyword.synonyms?.any { synonym -> synonym.containsIgnoreCase(q) } ?: false

    /**
     * Function to filter available packages which relate to search keyword
     */
    private fun getPackagesByKeyword(
        packManager: PackManager<*, *>,
        contentType: Int,
        keyword: Keyword
    ): Iterable<ContentItem<*>> {
        val packages = packManager.getPacks(keyword.packs)

        // With 14, every pack linked to the keyword is kept regardless of type.
        return if (contentType != 14) packages.filter { it.contentType == contentType } else packages
    }

    /**
     * Function to check whether tag relates to search criterion or not
     */
    private fun matchesTag(q: String, tag: Tag): Boolean = tag.id.containsIgnoreCase(q) ||
            tag.name.containsIgnoreCase(q) ||
            tag.alterNames?.any { alterName -> alterName.containsIgnoreCase(q) } ?: false

    /**
     * Function to filter available packages which relate to search tag
     */
    private fun getPackagesByTag(packManager: PackManager<*, *>, contentType: Int, tag: Tag): Iterable<ContentItem<*>> {
        val packages = packManager.getPacks(tag.packs)

        return if (contentType != 14) packages.filter { it.contentType == contentType } else packages
    }

    /**
     * Function to check whether category relates to search criterion or not
     */
    private fun matchesCategory(q: String, category: ContentInfo): Boolean = category.title.containsIgnoreCase(q)

    /**
     * Function to filter available packages which belong to search category
     */
    private fun filterByCategory(contentType: Int, packages: Sequence<ContentItem<*>>, category: ContentInfo): Sequence<ContentItem<*>> =
        if (contentType == 14) {
            packages.filter { item -> isInCategory(category, item) }
        } else {
            // The type filter runs before the category membership check. With 14, only category
            // membership is checked.
            packages.filter { item -> hasContentType(contentType, item) }
                .filter { item -> isInCategoryOf(category, item) }
        }

    private fun hasContentType(contentType: Int, item: ContentItem<*>): Boolean = item.contentType == contentType

    private fun isInCategoryOf(category: ContentInfo, item: ContentItem<*>): Boolean = item.categoryIdList.contains(category.id)

    private fun isInCategory(category: ContentInfo, item: ContentItem<*>): Boolean = item.categoryIdList.contains(category.id)
}

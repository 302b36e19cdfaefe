package com.ixlevia.photostudio.data.repository

import com.ixlevia.photostudio.data.PackageItem
import com.ixlevia.photostudio.utils.KeywordSource
import com.ixlevia.photostudio.utils.TagRegistry
import com.ixlevia.photostudio.utils.extensions.matchesQuery
import app.context.StudioLib

/**
 * ContentRepository:
 * Data-layer access to package search.
 */
class ContentRepository {

    /**
     * Search packages by query and type.
     * Matches package name or id, registered tags, keywords and category names.
     * A [contentType] of 14 searches packages of all types.
     */
    fun searchPackages(query: String, contentType: Int): Set<PackageItem<*>> {
        // Name, id, tag and keyword steps use the trimmed query; a query that is not an integer
        // compares ids against -1.
        val trimmedQuery = query.trim()
        val searchResults = mutableSetOf<PackageItem<*>>()
        val contentStore = StudioLib.getPacksStore()
        // A contentType of 14 takes every package; any other value keeps only packages of that
        // type.
        val all = if (contentType == 14) contentStore.allPackages() else contentStore.packagesOfType(contentType)

        // Found by name or ID
        all.asSequence().filter { it.name.matchesQuery(trimmedQuery) || it.id == (trimmedQuery.toIntOrNull() ?: -1) }.toCollection(searchResults)

        // Found by registered tags
        TagRegistry.getInstance().tags.forEach { tag ->
            if (tag.name.matchesQuery(trimmedQuery) || tag.translation.matchesQuery(trimmedQuery) || tag.keywords?.any { it.matchesQuery(trimmedQuery) } == true) {
                // Packages looked up by tag id are filtered to contentType here, because this
                // lookup is not limited to the packages in all.
                with(contentStore.packagesById(tag.id)) {
                    searchResults.addAll(if (contentType == 14) this else filter { it.type == contentType })
                }
            }
        }

        // Found by other keywords
        KeywordSource.all().asSequence().filter { it.text.matchesQuery(trimmedQuery) }.forEach {
            // As with tags, packages found by keyword id need the same type filter unless
            // contentType is 14.
            with(contentStore.packagesById(it.id)) {
                searchResults.addAll(if (contentType == 14) this else filter { pkg -> pkg.type == contentType })
            }
        }

        // Found by category name (matched against the query as given)
        contentStore.categories().asSequence().filter { it.name.matchesQuery(query) }.forEach { category ->
            searchResults.addAll(
                if (contentType == 14) all.filter { it.categories.contains(category.key) } else all.filter {
                    it.type == contentType
                }.filter { it.categories.contains(category.key) }
            )
        }

        // Results from every step go into one set, so equal packages found twice appear once.
        return searchResults
    }
}

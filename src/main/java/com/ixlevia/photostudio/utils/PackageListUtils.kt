package com.ixlevia.photostudio.utils

import com.ixlevia.photostudio.data.ContentItem

/**
 * Orders and filters pack lists for the stores' screens.
 */
object PackageListUtils {

    /**
     * Packs whose id is listed come first, in the order of ids; the others follow in their own
     * order. For example ids [7, 3] and packs 1, 3, 7 give 7, 3, 1.
     */
    @JvmStatic
    fun <T : ContentItem<*>> sortPacks(packs: Collection<T>, ids: IntArray): List<T> =
        packs.sortedBy { ids.indexOf(it.packId).let { i -> if (i < 0) ids.size else i } }

    @JvmStatic
    fun <T : ContentItem<*>> sortPacks(packs: Collection<T>, ids: List<Int>): List<T> = sortPacks(packs, ids.toIntArray())

    /**
     * Packs grouped by content type, in the order of typeIds; a type not listed goes last.
     */
    @JvmStatic
    fun <T : ContentItem<*>> sortPacksByType(packs: Collection<T>, typeIds: IntArray): List<T> =
        packs.sortedBy { typeIds.indexOf(it.contentType).let { i -> if (i < 0) typeIds.size else i } }

    /**
     * The listed popular ids come first, then the rest of ids in their order, each id once. With
     * onlyListed, popular ids that ids does not hold are left out.
     */
    @JvmStatic
    fun mergeIds(ids: List<Int>?, popularIds: IntArray?, onlyListed: Boolean): List<Int> {
        val result = LinkedHashSet<Int>()
        popularIds?.forEach { if (!onlyListed || ids?.contains(it) == true) result.add(it) }
        ids?.let { result.addAll(it) }
        return ArrayList(result)
    }

    /**
     * The ids of packs that are available on this device, in the order given; withUnavailable
     * keeps every id.
     */
    @JvmStatic
    fun filterAvailable(ids: List<Int>, availableIds: Collection<Int>, withUnavailable: Boolean): List<Int> =
        if (withUnavailable) ids else ids.filter { it in availableIds }
}

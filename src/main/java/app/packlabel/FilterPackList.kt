/*
 * Supplies a fixed set of filter packs as ready-made content items: each id and name pair becomes
 * a pack from the packs store, marked installed, in list order.
 */
package app.packlabel

import app.context.StudioLib
import com.ixlevia.photostudio.data.ContentItem

class FilterPackList {
    private val filterPacks: List<Pair<Int, String>> = listOf(
        314 to "filters3",
        333 to "filters_lighter",
        334 to "filters_crema",
        335 to "filters_twilight",
        336 to "filters_gray",
        337 to "filters_style",
        338 to "filters_modern",
        339 to "filters_sunny",
        340 to "filters_cinema",
        341 to "filters_ultra",
        342 to "filters_rose",
        403 to "filters_sea",
        566 to "filters_brown",
        661 to "filters_cities",
        662 to "filters_md")

    fun buildItems(): List<ContentItem<*>> {
        val packManager = StudioLib.getPacksStore()
        return filterPacks.map { (packId, packName) ->
            packManager.createPackWithVersion(packId, "", packName, 0).apply {
                // Marking them installed makes PackItem show the pack title and the installed tint
                // instead of the download label.
                isInstalled = true
            }
        }
    }
}

/*
 * Builds the font list and adapter items for one font tab, and relays one-shot font events through
 * LiveData. updateFontList waits for packs to finish and picks fonts according to the category. It
 * keeps that list for currentFontList, then wraps each font in a FontItem and appends a trailing
 * filler item chosen by the category.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import app.context.StudioLib
import app.miniature.EmptySpaceItem
import app.miniature.FontItem
import app.miniature.MatchHeightItem
import app.miniature.WrapHeightItem
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.data.repository.CachedIdHolder
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.extensions.awaitPackCompletion

class FontTabsViewModel: ViewModel() {

    private val cachedIdHolder = CachedIdHolder
    private var fontList: List<CustomFont> = emptyList()

    private val _events = MutableLiveData<FontAction>()
    val events: LiveData<FontAction> = _events

    /**
     * Clearing to null right after posting means an observer that attaches later sees null, not a
     * stale event. Observers must treat null as no event. Setting value directly requires the main
     * thread.
     */
    fun postEvent(event: FontAction) {
        _events.value = event
        _events.value = null
    }

    suspend fun updateFontList(hasCyrillicSymbols: Boolean, category: String, textTemplate: String): List<IItem<out RecyclerView.ViewHolder>> {
        fontList = getFontList(hasCyrillicSymbols, category)
        return createTabItems(fontList, textTemplate, category)
    }

    /**
     * Only the first matching branch adds a trailing item. The user category gets MatchHeightItem
     * and favorites get EmptySpaceItem. Any other category gets WrapHeightItem only when some
     * packs are unpurchased; otherwise it gets no trailing item.
     */
    private fun createTabItems(fontList: List<CustomFont>, textTemplate: String, category: String): List<IItem<out RecyclerView.ViewHolder>> {
        val unpurchasedPacks = StudioLib.getPacksStore().getUnpurchasedPacks(8)
        val fastItemList = ArrayList<IItem<out RecyclerView.ViewHolder>>().apply {
            addAll(fontList.map { FontItem(it, textTemplate) })
        }
        when {
            category == FontCatalog.categoryUser -> fastItemList.add(MatchHeightItem())
            category == FontCatalog.categoryFavorite -> fastItemList.add(EmptySpaceItem())
            unpurchasedPacks.isNotEmpty() -> fastItemList.add(WrapHeightItem())
        }
        return fastItemList
    }

    val currentFontList: List<CustomFont>
        get() = fontList

    private suspend fun getFontList(
        hasCyrillicSymbols: Boolean, category: String): List<CustomFont> {
        val packsStore = StudioLib.getPacksStore()
        // Suspends until pack loading completes, so the purchased-pack and font lookups below see
        // the loaded state.
        packsStore.awaitPackCompletion()
        val config = StudioLib.getProjectConfig()
        // Without Cyrillic symbols the favorites list is empty. The favorite tab then looks up no
        // ids, and the exclusions below remove nothing.
        val favoriteFonts = if (hasCyrillicSymbols) config.getFavoriteIds() else listOf()
        return when (category) {
            FontCatalog.categoryFavorite -> config.getFontsByIds(favoriteFonts)
            FontCatalog.categoryUser -> {
                val fonts = config.getFontsForCategory(FontCatalog.favoriteCategoryId)
                fonts
            }
            FontCatalog.categoryAll -> {
                val packages = packsStore
                    .getPurchasedPacks(8)
                    .map { ListItem.PackageItem(it.packId) to it.date }
                val favorite = config.getFontsForCategory(FontCatalog.favoriteCategoryId)
                    .map { ListItem.FontItem(it.id) to it.timestamp }

                // Packs and fonts ordered by their date, then reversed
                val sorted = (packages + favorite + config
                    .getFontsForCategory(FontCatalog.userCategoryId).map { ListItem.FontItem(it.id) to it.timestamp })
                    .sortedBy { it.second }
                    .map { it.first }
                    .reversed()

                // User fonts are filtered out of the defaults because they already appear through
                // the sorted entries.
                val userFonts = config.getFontsForCategory(FontCatalog.userCategoryId)
                val userIds = userFonts.map { it.id }
                val defaultFonts = config
                    .getFontsExcluding(FontCatalog.defaultCategory, favoriteFonts)
                    .filter { it.id !in userIds }

                var all = emptyList<CustomFont>()
                // Each pack expands to its fonts minus favorites, and each font entry adds just
                // that one font, keeping the newest-first order.
                for (s in sorted) {
                    val fontList = when (s) {
                        is ListItem.PackageItem -> config.getFontsExcluding(s.packId, favoriteFonts)
                        is ListItem.FontItem -> listOf(config.getFontById(s.fontId))
                    }
                    all = all.plus(fontList)
                }

                // Default fonts always follow all pack and individual fonts.
                all.plus(defaultFonts)
            }
            else -> config.searchFonts(category) ?: listOf()
        }
    }

    val repository get() = cachedIdHolder

}

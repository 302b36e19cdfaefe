/*
 * Holds the user's own design packages: loadMyDesign reads custom styles from the pack store,
 * sorts them, resets unloaded ones and flags catalog matches before publishing; addPackage
 * prepends one, and removeMyDesign drops ids from favorites and the adapter cache, uninstalls,
 * then reloads.
 */
package com.ixlevia.posters.viewmodel

import app.ui.adapters.PackageListAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.StyleUninstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.context.StudioLib

class MyDesignViewModel : BaseViewModel() {
    private val myPackages = MutableLiveData<List<AppPackage>>()

    /**
     * Observers get a new list only when it differs by equals from the last one emitted.
     */
    val myPackagesLiveData: LiveData<List<AppPackage>> = myPackages.distinctUntilChanged()

    /**
     * True when the pack's style is loaded and its originalId is in any of the three catalog
     * categories; content that is not a Style falls back to id 0.
     */
    private fun isInAvailableCatalog(pack: AppPackage): Boolean {
        if (!pack.isStyleLoaded) return false
        val style: Style? = pack.content as? Style
        val originalId = style?.originalId ?: 0
        if (App.requireSettings().getCategory("video_backgrounds")?.hasId(originalId) == true) return true
        if (App.requireSettings().getCategory("video_styles")?.hasId(originalId) == true) return true
        if (App.requireSettings().getCategory("photobook")?.hasId(originalId) == true) return true

        return false
    }

    fun addPackage(pack: AppPackage) {
        val packages = myPackages.value

        // If no list has been published yet, the value stays null and the pack is not added.
        myPackages.value = packages?.toMutableList()?.apply {
            add(0, pack)
        }
    }

    fun loadMyDesign() {
        val packStore = StudioLib.getPacksStore() as PosterPackManager

        viewModelScope.launch {
            val freshList = packStore.customStyle.map {
                it as AppPackage
            }.sortedWith(Comparator { s, t -> compareValues(t.packId, s.packId) })

            if (freshList.isEmpty()) {
                myPackages.value = freshList
                return@launch
            }

            freshList.filter { it.isStyleLoaded.not() }.apply {
                if (isNotEmpty()) {
                    // reset runs on the IO dispatcher, and this finishes before the flags below
                    // are computed.
                    withContext(Dispatchers.IO) {
                        forEach { it.reset() }
                    }
                }
            }

            freshList.forEach {
                it.flagOverride = isInAvailableCatalog(it)
            }

            myPackages.value = freshList
        }
    }

    fun removeMyDesign(idList: List<Int>) {
        val favoritesStore = App.requireFavoritesStore()
        favoritesStore.removeIds(idList)
        PackageListAdapter.removeCachedIds(idList)

        viewModelScope.launch {
            StyleUninstaller.startAsync(idList)
            loadMyDesign()
        }
    }

}

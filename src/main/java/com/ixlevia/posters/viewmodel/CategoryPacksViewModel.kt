/*
 * Collects the packs named by a category's style ids and posts them to packs. The sku is looked up
 * first among the settings categories and then among the cached groups.
 */
package com.ixlevia.posters.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.context.StudioLib
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.posters.core.App

class CategoryPacksViewModel : BaseViewModel() {
    private val _packs = MutableLiveData<List<PSPackage>>()
    val packs: LiveData<List<PSPackage>>
        get() = _packs

    fun loadPacks(categorySku: String) {
        val packs = mutableListOf<PSPackage>()
        if (categorySku.isNotEmpty()) {
            val category = App.requireSettings().getCategory(categorySku)
                ?: App.requireCacheStore().getGroup(categorySku)

            category?.styleIds?.forEach {
                val pack = StudioLib.getPacksStore().getPack(it)
                // Ids whose pack is missing or is not a PSPackage are skipped, and an empty sku or
                // an unknown category posts an empty list.
                if (pack is PSPackage) packs.add(pack)
            }
        }
        _packs.postValue(packs)
    }
}

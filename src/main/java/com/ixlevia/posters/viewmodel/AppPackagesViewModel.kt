/*
 * Builds the favourite packs list for observers. loadPackages runs once when the view model is
 * created and again whenever it is called. It resolves each favourite id through the packs store
 * and publishes the result through the read-only LiveData returned by getPackages.
 */
package com.ixlevia.posters.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage

import app.context.StudioLib

class AppPackagesViewModel : BaseViewModel() {
  private val packages = MutableLiveData<List<AppPackage>>()

  init {
    loadPackages()
  }

  fun getPackages(): LiveData<List<AppPackage>> = packages

  fun loadPackages() {
    val repository = StudioLib.getPacksStore()
    val mainAppPackIds = App.getFavoritesStore().getPackIds()
    val mainPackages = arrayListOf<AppPackage>()
    // Keeps the favourites that the store holds as AppPackage, in the order they were flagged.
    mainAppPackIds.forEach {
      val pack = repository.getPack(it)
      if (pack is AppPackage) {
        mainPackages.add(pack)
      }
    }
    // When no favourite resolves to an AppPackage, packages is left unchanged, so observers keep
    // any earlier list, and the loading event is fired instead.
    if (mainPackages.isEmpty()) {
      fireLoadingEvent()
    } else {
      // Setting value directly means loadPackages, including the init call, must run on the main
      // thread.
      packages.value = mainPackages
    }
  }
}

package com.ixlevia.posters.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage

import packs.PacksStore

class AppPackagesViewModel : BaseViewModel() {
  private val packages = MutableLiveData<List<AppPackage>>()

  init {
    loadPackages()
  }

  fun getPackages(): LiveData<List<AppPackage>> = packages

  fun loadPackages() {
    val repository = PacksStore.getInstance()
    val mainAppPackIds = App.getSettings().packageSet
    val mainPackages = arrayListOf<AppPackage>()
    // Keeps only AppPackage items whose packId, as a string, is in the settings set.
    repository.getAllPackages().forEach {
      if (it is AppPackage && mainAppPackIds.contains(it.packId.toString())) {
        mainPackages.add(it)
      }
    }
    // Without a match a loading event fires instead, and packages keeps its previous value.
    if (mainPackages.isEmpty()) {
      fireLoadingEvent()
    } else {
      packages.value = mainPackages
    }
  }
}

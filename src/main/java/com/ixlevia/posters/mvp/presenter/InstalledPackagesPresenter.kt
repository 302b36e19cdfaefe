/*
 * Filters every package in the package store down to the AppPackage instances whose id, turned
 * into a string, is among the favorites store's pack ids. It then hands them to the attached view,
 * and reports an empty result through onLoadFailed instead of showing an empty list.
 */
package com.ixlevia.posters.mvp.presenter

import app.mvp.views.AppPackagesView
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.ixlevia.photostudio.data.Package
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import app.context.StudioLib as PhotoStudioLib

class InstalledPackagesPresenter : MvpBasePresenter<AppPackagesView>() {

    fun loadInstalledPackages() {
        val selectedPacks = App.getFavoritesStore().getPackIds()
        val packs = ArrayList<Package<*>>()
        // Favorite ids are held as strings, so each pack id is converted with toString before the
        // contains check.
        PhotoStudioLib.getPackageStore().allPackages.forEach { pack ->
            if (pack is AppPackage && selectedPacks.contains(pack.id.toString())) {
                packs.add(pack)
            }
        }

        ifViewAttached { renderInstalledPackages(packs, it) }
    }

    private fun renderInstalledPackages(packages: List<Package<*>>, view: AppPackagesView) {
        if (packages.isEmpty()) {
            view.onLoadFailed()
        } else {
            view.showAppPackages(packages)
        }
    }
}

/*
 * Loads the user's design packages from the package store, ordered by descending sort key, and
 * shows them in the attached view or an empty state. Removing designs updates the store and the
 * adapter, then reloads the list once uninstalling calls back.
 */
package com.ixlevia.posters.mvp.presenter

import android.os.Handler
import android.os.Looper
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.adapter.StyleAdapter
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.StyleUninstaller
import core.CoreProvider
import mvpview.MyDesignView

class MyDesignPresenter : MvpBasePresenter<MyDesignView>() {
    /**
     * An empty list selects the empty state instead of showing an empty package list.
     */
    private fun renderPackages(list: List<AppPackage>, view: MyDesignView) {
        if (list.isEmpty()) {
            view.showEmpty()
            return
        }

        view.showPackages(list)
    }

    fun loadMyDesigns() {
        val list = ArrayList<AppPackage>()
        for (p in (CoreProvider.getPackageStore() as PosterPackManager).getPackageList().sortedWith(PackageRecencyComparator())) {
            list.add(p as AppPackage)
        }

        ifViewAttached { view -> renderPackages(list, view) }
    }

    fun removeMyDesign(idList: List<Int>) {
        App.getMyDesignStore().removeDesigns(idList)
        StyleAdapter.onDesignsRemoved(idList)
        // The reload is posted to the main looper so loading and rendering run on the UI thread.
        StyleUninstaller.uninstall(idList) { Handler(Looper.getMainLooper()).post { reloadList(this) } }
    }

    private fun reloadList(presenter: MyDesignPresenter) {
        presenter.loadMyDesigns()
    }
}

/*
 * Loads groups and the favorites visibility on the IO dispatcher, then hands the results to the
 * attached view through runOnView on the presenter's scope.
 */
package com.ixlevia.posters.mvp.presenter

import com.ixlevia.posters.core.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import views.GroupsView

class GroupsPresenter : BasePresenter<GroupsView>() {

    fun checkFavoritesVisibility() {
        scope.launch {
            val canShowFavorites = withContext(Dispatchers.IO) { App.getFavoritesStore().hasChecked() }
            runOnView { view -> view.setFavoritesVisible(canShowFavorites) }
        }
    }

    fun loadGroups() {
        // The loading state is shown right away, before the background fetch starts, and is hidden
        // only after the data has been set.
        runOnView { view -> view.showLoading() }

        scope.launch {
            val groups = withContext(Dispatchers.IO) { App.getGroupsStore().getGroups() }
            runOnView { view ->
                view.setMainCategoriesData(groups)
                view.hideLoading()
            }
        }
    }
}

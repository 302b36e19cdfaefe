package app.mvp.views

import app.posters.model.MainScreenContent
import com.hannesdorfmann.mosby3.mvp.MvpView
import posters.config.Category

/** The start screen as MainPresenter drives it (MainActivity). */
interface MainScreenView : MvpView {
    fun showLoading()
    fun hideLoading()
    fun showItemDetail(data: MainScreenContent)
    fun showCategories(categories: List<Category>)
    /** The SKUs that became paid in the last config reload. */
    fun showSearchHistory(skuHistory: List<String>)
    fun setFavoritesVisible(isFavoritesVisible: Boolean)
    fun setMyDesignsVisible(isHasMyDesigns: Boolean)
}

/*
 * Resolves a category by SKU, first from the main store and then from the settings store. It then
 * sends the view the packages, listed under the category's ids, that the package store returns as
 * PSPackage. An empty SKU, an unknown category or missing ids all still render, with an empty
 * list.
 */
package com.ixlevia.posters.mvp.presenter

import app.mvp.views.StylesView
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.data.Package
import com.ixlevia.posters.core.App
import config.Category
import app.context.StudioLib as PhotoStudioLib

class CategoryStylesPresenter : MvpBasePresenter<StylesView>() {

    fun loadCategoryStyles(categorySku: String) {
        val styles = ArrayList<Package<*>>()
        if (categorySku.isNotEmpty()) {
            var category: Category? = App.getMainStore().getCategory(categorySku)
            if (category == null) {
                category = App.getSettingsStore().getCategory(categorySku)
            }
            category?.let { stylesCategory ->
                stylesCategory.allIds?.let { allIds ->
                    for (packId in allIds) {
                        // Ids with no package, or with a package of another type, are skipped, so
                        // the list can be shorter than allIds.
                        val style = PhotoStudioLib.getPackageStore().getPackage(packId)
                        if (style is PSPackage) {
                            styles.add(style)
                        }
                    }
                }
            }
        }

        // Rendering happens only while a view is attached; otherwise the list is dropped.
        ifViewAttached { renderStyles(styles, it) }
    }

    private fun renderStyles(styles: List<Package<*>>, view: StylesView) {
        view.setStylesData(styles)
    }
}

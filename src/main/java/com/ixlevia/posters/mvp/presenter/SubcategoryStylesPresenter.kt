/*
 * Looks up a category by SKU in the settings and picks the first subcategory whose name equals the
 * given name. It then sends the view the packages for that subcategory's ids that the package
 * store returns as AppPackage.
 */
package com.ixlevia.posters.mvp.presenter

import app.mvp.views.StylesView
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import posters.config.Subcategory
import app.context.StudioLib as PhotoStudioLib

class SubcategoryStylesPresenter : MvpBasePresenter<StylesView>() {

    fun loadSubcategoryStyles(categorySku: String, subcategoryNam: String) {
        val styles = ArrayList<PSPackage>()
        // An unknown category or subcategory still renders an empty list, but an empty SKU renders
        // nothing at all, because the view call sits inside this check.
        if (categorySku.isNotEmpty()) {
            App.getSettings().getCategory(categorySku)?.let { category ->
                val subcategory: Subcategory? = category.subcategories?.firstOrNull {
                    // Only the first exact name match is used; later subcategories with the same
                    // name are ignored.
                    it.name == subcategoryNam
                }

                subcategory?.ids?.forEach { packId ->
                    val style = PhotoStudioLib.getPackageStore().getPack(packId)
                    // Ids the store does not resolve, and packages of any other type, are skipped.
                    if (style is AppPackage) {
                        styles.add(style)
                    }
                }
            }

            ifViewAttached { renderSubcategoryStyles(styles, it) }
        }
    }

    private fun renderSubcategoryStyles(styles: List<PSPackage>, view: StylesView) {
        view.setStylesData(styles)
    }
}

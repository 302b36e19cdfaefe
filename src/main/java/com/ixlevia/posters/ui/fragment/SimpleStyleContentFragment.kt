/*
 * Shows a grid of style packages for one category or subcategory tab and marks the currently
 * selected style. The tab's category and subcategory names and the selected id come from the
 * fragment arguments. prepareData picks the source of the list: the whole category, one named
 * subcategory, or the recently used styles. Each source looks its ids up in the shared pack store.
 * setSelectedItem writes the id back into the arguments, so the selection survives view
 * recreation. onResume re-applies the selection and scrolls to it.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.ui.adapters.PackageAdapter
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.RecentStyleStore
import posters.config.Category
import posters.config.Subcategory

class SimpleStyleContentFragment : FragmentWithTopAdBanner(R.layout.fragment_simple_style_content) {

    private var itemSelectedListener: SimpleStylesCoreFragment.BackgroundSelectionListener? = null
    /**
     * -1 means nothing is selected, and in that case nothing is scrolled.
     */
    var selectedId: Int = -1
    private var recyclerView: RecyclerView? = null
    private var simpleBackgroundAdapter: PackageAdapter? = null

    fun setOnClickListener(listener: SimpleStylesCoreFragment.BackgroundSelectionListener) {
        itemSelectedListener = listener
    }

    /**
     * Saving the id into the arguments as well lets onViewCreated restore it after the view is
     * rebuilt.
     */
    fun setSelectedItem(id: Int) {
        selectedId = id
        arguments?.putInt(SELECTED_ID_KEY, id)
        simpleBackgroundAdapter?.setSelectedId(id)
        scrollToPosition()
    }

    /**
     * Scrolls only when the adapter finds the id. A result of -1 means the id is not in the
     * current list, and the method returns without scrolling.
     */
    private fun scrollToPosition() {
        var position: Int? = null
        if (selectedId != -1) {
            position = simpleBackgroundAdapter?.indexOfId(selectedId)
            if (position == -1) {
                return
            }
            recyclerView?.scrollToPosition(position!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progressBar: View = view.findViewById(R.id.progressBar)
        progressBar.setVisibility(View.GONE)

        // newInstance always stores this key, so the selection set by the caller is used on first
        // display.
        selectedId = arguments?.getInt(SELECTED_ID_KEY)!!
        val category: String? = arguments?.getString(CATEGORY_KEY)
        val subcategory: String? = arguments?.getString(SUBCATEGORY_KEY)

        setupRecyclerView(view)

        // Loads the list once when the view is created. The selection is applied in onResume,
        // after this submit.
        simpleBackgroundAdapter?.submitPackages(prepareData(category, subcategory))
    }

    override fun onResume() {
        super.onResume()
        simpleBackgroundAdapter?.setSelectedId(selectedId)
        scrollToPosition()
    }

    /**
     * Precedence: "video_backgrounds" always shows the whole category, even when a subcategory is
     * given. Otherwise a subcategory of "recent" shows the recent styles, any other subcategory
     * shows that subcategory, and no subcategory shows the whole category. For example,
     * ("video_backgrounds", "recent") gives the category tab. A null category gives an empty list.
     */
    private fun prepareData(category: String?, subcategory: String?): List<AppPackage> {
        val list: MutableList<AppPackage> = ArrayList<AppPackage>()
        if (category != null) {
            if (category == "video_backgrounds") {
                list.addAll(prepareCategoryTab(category))
            } else if (subcategory != null) {
                if (subcategory == "recent") {
                    list.addAll(prepareRecentTab())
                } else {
                    list.addAll(prepareSubcategoryTab(category, subcategory))
                }
            } else {
                list.addAll(prepareCategoryTab(category))
            }
        }
        return list
    }

    private fun prepareRecentTab(): kotlin.collections.MutableList<AppPackage> {
        val stylesForRecentTab: MutableList<AppPackage> = ArrayList<AppPackage>()
        val recentStylesStore = App.profileStore
        // Sorting by addedDate ascending and then reversing puts the newest style first.
        val recentItems: List<RecentStyleStore.RecentStyle> =
            recentStylesStore.getAll().sortedWith(RecentItemComparator())
        val recentStyles: List<RecentStyleStore.RecentStyle> = recentItems.reversed()
        for (recentStyle in recentStyles) {
            // Ids with no pack, or with a pack that is not an AppPackage, are dropped, so the list
            // can be shorter than the store.
            val pack: ContentItem<*>? = StudioLib.getPacksStore().getPack(recentStyle.styleId)
            if (pack is AppPackage) {
                stylesForRecentTab.add(pack)
            }
        }
        return stylesForRecentTab
    }

    private fun prepareSubcategoryTab(category: String, sub: String): kotlin.collections.MutableList<AppPackage> {
        val stylesIds: MutableList<AppPackage> = ArrayList<AppPackage>()
        val subcategory: Subcategory? =
            App.getSettings().getCategory(category)?.subcategories?.firstOrNull { it.name == sub }

        if (subcategory != null) {
            val subStyles: List<Int>? = subcategory.ids
            if (subStyles != null) {
                // Packages keep the order of the subcategory's id list.
                for (styleId in subStyles) {
                    val pack: ContentItem<*>? = StudioLib.getPacksStore().getPack(styleId)
                    if (pack is AppPackage) {
                        stylesIds.add(pack)
                    }
                }
            }
        }

        return stylesIds
    }

    private fun prepareCategoryTab(category: String): kotlin.collections.MutableList<AppPackage> {
        val stylesForMainTab: MutableList<AppPackage> = ArrayList<AppPackage>()
        val categoryObj: Category? = App.getSettings().getCategory(category)

        if (categoryObj != null) {
            val categoryStyleIds: List<Int>? = categoryObj.ids
            if (categoryStyleIds != null) {
                // Packages keep the order of the category's id list. Missing or non-AppPackage
                // entries are skipped.
                for (id in categoryStyleIds) {
                    val pack: ContentItem<*>? = StudioLib.getPacksStore().getPack(id)
                    if (pack is AppPackage) {
                        stylesForMainTab.add(pack)
                    }
                }
            }
        }
        return stylesForMainTab
    }

    private fun setupRecyclerView(view: View) {
        val context: Context = requireContext()
        val adapter = PackageAdapter(context)
        // The clicked view's id is reported as the picked background id. Clicks are ignored while
        // no selection listener is set.
        adapter.setOnItemClickListener(View.OnClickListener { hiddenBackgroundView: View? ->
            hiddenBackgroundView?.let {
                itemSelectedListener?.onBackgroundPicked(it.getId())
            }
        })
        simpleBackgroundAdapter = adapter
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.setHasFixedSize(true)
        val recyclerViewContext: Context = recycler.getContext()
        // The column count comes from a resource, so it can differ by device configuration.
        val gridColumns: Int = recycler.getResources().getInteger(R.integer.grid_columns_count)
        recycler.setLayoutManager(GridLayoutManager(recyclerViewContext, gridColumns))
        recycler.setAdapter(simpleBackgroundAdapter)
        recyclerView = recycler
    }

    private class RecentItemComparator : Comparator<RecentStyleStore.RecentStyle> {
        override fun compare(recentItem1: RecentStyleStore.RecentStyle, recentItem2: RecentStyleStore.RecentStyle): Int {
            // compareValues orders null dates before any other date, so after the reversal in
            // prepareRecentTab they come last.
            return compareValues(recentItem1.addedDate, recentItem2.addedDate)
        }
    }

    companion object {
        const val TAG: String = "SimpleStylesContentFragment"

        const val CATEGORY_KEY: String = "CATEGORY_KEY"

        const val SUBCATEGORY_KEY: String = "SUBCATEGORY_KEY"

        const val SELECTED_ID_KEY: String = "SELECTED_STYLE_KEY"

        @JvmStatic
        fun newInstance(
            category: String, subcategory: String?,
            selectedId: Int
        ): SimpleStyleContentFragment {
            val fragment: SimpleStyleContentFragment = SimpleStyleContentFragment()
            val args: Bundle = Bundle()
            args.putString(CATEGORY_KEY, category)
            // A null subcategory is stored as is and later selects the whole-category tab.
            args.putString(SUBCATEGORY_KEY, subcategory)
            args.putInt(SELECTED_ID_KEY, selectedId)

            fragment.arguments = args
            return fragment
        }
    }
}

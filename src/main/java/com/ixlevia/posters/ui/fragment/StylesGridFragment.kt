/*
 * Shows a two-column staggered grid of style packages for one category and subcategory, with
 * loading handled by a Mosby MVP presenter. newInstance puts both strings into the arguments
 * bundle, and onCreateView reads them back before it builds the adapter and the grid. The adapter
 * must exist before setupRecyclerView attaches it. onViewCreated then asks the presenter to load
 * styles, and these come back through setStylesData. Item clicks go to the host activity.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.mvp.presenter.SubcategoryStylesPresenter
import com.ixlevia.posters.ui.activity.StylesGridTabActivity
import app.ui.adapters.PackageListAdapter as StyleAdapter
import com.hannesdorfmann.mosby3.mvp.delegate.FragmentMvpDelegateImpl as MvpDelegateImpl
import com.hannesdorfmann.mosby3.mvp.delegate.FragmentMvpDelegate as MvpFragmentDelegate
import app.mvp.views.StylesView
import app.ui.decor.StaggeredSpaceItemDecoration as StaggeredSpacingItemDecoration

class StylesGridFragment : MvpFragment<StylesView, SubcategoryStylesPresenter>(), StylesView {

    private var styleAdapter: StyleAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var type: String = ""
    private var categoryType: String = ""
    private var loadingView: View? = null

    private fun setupAdapter() {
        val activity = requireActivity()
        styleAdapter = StyleAdapter(activity).apply {
            // The host must be a StylesGridTabActivity; any other host makes this cast throw a
            // ClassCastException.
            itemClickListener = getActivity() as StylesGridTabActivity
        }
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById<RecyclerView>(R.id.rv_subcategory_styles)?.apply {
            // Two vertical columns, where each item goes into whichever column is shorter, so
            // items of different heights do not line up in rows.
            this.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            addItemDecoration(
                StaggeredSpacingItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.grid_spacing)
                )
            )
            // With no item animator, each new list passed through setStylesData is redrawn without
            // change animations.
            itemAnimator = null
            adapter = styleAdapter
        }
    }

    override fun createPresenter(): SubcategoryStylesPresenter {
        return SubcategoryStylesPresenter()
    }

    override fun getMvpDelegate(): MvpFragmentDelegate<StylesView, SubcategoryStylesPresenter> {
        if (mvpDelegate == null) {
            // Created once and cached in the field. By Mosby's constructor order, the two flags
            // keep the presenter across orientation changes and while the fragment is on the back
            // stack.
            mvpDelegate = MvpDelegateImpl(this, this, true, true)
        }
        return mvpDelegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.subcategory_styles_layout, container, false)
        val subcategory = arguments?.getString("SUBCATEGORY")
        // A missing "category" argument becomes an empty string; a missing "SUBCATEGORY" leaves
        // type at its initial empty string.
        categoryType = arguments?.getString("category") ?: ""
        if (subcategory != null) {
            type = subcategory
        }
        loadingView = view.findViewById(R.id.loading_view)
        setupAdapter()
        setupRecyclerView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity!! throws if the fragment is not attached. onViewCreated already runs on the
        // main thread, so runOnUiThread runs the load right away.
        activity!!.runOnUiThread {
            presenter.loadSubcategoryStyles(categoryType, type)
        }
    }

    override fun setStylesData(packages: List<PSPackage>) {
        // Every package must really be an AppPackage, or the cast throws while mapping.
        styleAdapter?.setPackages(packages.map { pkg -> pkg as AppPackage })
    }

    companion object {

        /**
         * The category is the first parameter and the subcategory the second; the keys must match
         * the ones onCreateView reads.
         */
        fun newInstance(category: String, type: String): StylesGridFragment {
            return StylesGridFragment().apply {
                arguments = Bundle().apply {
                    putString("SUBCATEGORY", type)
                    putString("category", category)
                }
            }
        }
    }
}

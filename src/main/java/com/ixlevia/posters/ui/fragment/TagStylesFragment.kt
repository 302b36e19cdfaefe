/*
 * Hosts a tab pager of two TagStyleGridFragment pages, "new" and "popular", for one tag, under a
 * toolbar titled with the tag's display name. The title is prefixed with the category name when
 * one was passed. onViewCreated reads the tag id, installs the toolbar as the support action bar,
 * sets the title, builds the pager adapter on the child fragment manager, links the tabs and opens
 * the popular page. The created grid fragments are kept so favourites refreshes can be forwarded
 * to them.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.binding.TagStylesPagerBinding
import app.ui.adapters.TabPagerAdapter as FragmentTabAdapter
import com.google.android.material.tabs.TabLayout
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.TextFormatter
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.tintToolbar
import viewutil.viewBinding

class TagStylesFragment : Fragment(R.layout.fragment_grid_grouped_tag_styles) {
    companion object {
        const val TAG = "TagStylesFragment"
        private const val ARGUMENT_TAG_ID = "ARGUMENT_TAG_ID"
        private const val ARGUMENT_CATEGORY_NAME = "ARGUMENT_CATEGORY_NAME"

        fun newInstance(tagId: String, category: String?): TagStylesFragment {
            return TagStylesFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGUMENT_TAG_ID, tagId)
                    putString(ARGUMENT_CATEGORY_NAME, category)
                }
            }
        }
    }

    private val binding by viewBinding(TagStylesPagerBinding::bind)
    private lateinit var tagId: String
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    /**
     * Collects each grid page as it is created, in tab order, so that updateFavoritesStatus can
     * reach them.
     */
    private val fragments = ArrayList<Fragment>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tagId = arguments?.getString(ARGUMENT_TAG_ID) ?: ""
        viewPager = view.findViewById(R.id.pager)
        tabLayout = view.findViewById(R.id.tab_layout)
        // Must come before changeActionBarTitle, because the title is written to the support
        // action bar that this call installs.
        setupActionBar()
        changeActionBarTitle()
        viewPager.adapter = getViewPagerAdapter()
        // The tab labels come from the titles given to the pager adapter.
        tabLayout.setupWithViewPager(viewPager)
        // open the "popular" tab
        viewPager.currentItem = 1
    }

    private fun changeActionBarTitle() {
        val tagId = arguments?.getString(ARGUMENT_TAG_ID, "") ?: ""
        // An unknown or empty tag id gives an empty base title.
        var actionBarTitle: String = PackRepository.getInstance().findById(tagId)?.displayName ?: ""

        // For example, with category "Sale" the title becomes "Sale - " plus the formatted display
        // name. The whole string is then formatted again below.
        arguments?.getString(ARGUMENT_CATEGORY_NAME)?.let { categoryName ->
            actionBarTitle = "$categoryName - ${TextFormatter.format(actionBarTitle)}"
        }

        (activity as? AppCompatActivity)?.supportActionBar?.title = TextFormatter.format(actionBarTitle)
    }

    /**
     * The order of pagerTitles is the tab order: index 0 is new and index 1 is popular, which is
     * why onViewCreated selects item 1.
     */
    private fun getViewPagerAdapter(): FragmentTabAdapter {
        val pagerTitles = ArrayList<Pair<String, Fragment>>()
        val newFragment = TagStyleGridFragment.newInstance(tagId, TagStyleGridFragment.NEW_TYPE).also {
            fragments.add(it)
        }

        pagerTitles.add(Pair(getString(R.string.tab_new), newFragment))

        val popularFragment = TagStyleGridFragment.newInstance(tagId, TagStyleGridFragment.POPULAR_TYPE).also {
            fragments.add(it)
        }

        pagerTitles.add(Pair(getString(R.string.popular), popularFragment))
        // Passing childFragmentManager makes the grid pages children of this fragment.
        return FragmentTabAdapter(requireContext(), pagerTitles, childFragmentManager)
    }

    private fun setupActionBar() {
        // Unlike changeActionBarTitle, this casts the activity without a check, so a host that is
        // not an AppCompatActivity throws here.
        binding.toolbar.tintToolbar()
        (activity as AppCompatActivity).setSupportActionBar(binding.toolbar)
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
        }
    }

    /**
     * Pages whose adapter is not yet built ignore the call, because the grid method goes through a
     * nullable adapter.
     */
    fun updateFavoritesStatus() {
        for (fragment in fragments) {
            if (fragment is TagStyleGridFragment) {
                fragment.updateFavoritesStatus()
            }
        }
    }
}

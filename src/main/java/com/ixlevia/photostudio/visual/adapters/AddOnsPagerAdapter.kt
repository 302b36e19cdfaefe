/*
 * Builds the fragment for each add-on tab in a ViewPager2, overriding SwipeyTabsPagerAdapter's
 * newFragment to choose a fragment class by the tab's uniqueId.
 */
package com.ixlevia.photostudio.visual.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2

import com.ixlevia.photostudio.visual.fragments.AddOnsSearchFragment
import com.ixlevia.photostudio.visual.fragments.AddOnsSwipeyTabsFragment
import com.ixlevia.photostudio.visual.fragments.AllTagsFragment

class AddOnsPagerAdapter(
    activity: FragmentActivity,
    viewPager: ViewPager2,
    fragments: ArrayList<TabBundle>
) : SwipeyTabsPagerAdapter(activity, viewPager, fragments) {

    /**
     * The search fragment gets no arguments; every other tab passes its bundle to a newInstance
     * factory, and any unlisted id falls through to AddOnsSwipeyTabsFragment.
     */
    override fun newFragment(fragmentArgs: TabBundle): Fragment {
        // Tab ids -100 (search) and 1600 (all tags) have dedicated fragments
        return when (fragmentArgs.uniqueId) {
            -100 -> AddOnsSearchFragment()
            1600 -> AllTagsFragment.newInstance(fragmentArgs.bundle)
            else -> AddOnsSwipeyTabsFragment.newInstance(fragmentArgs.bundle)
        }
    }
}

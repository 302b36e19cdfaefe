/*
 * Feeds a ViewPager2 with fragments built from a mutable list of TabBundle entries and supplies
 * matching tab views for ClipartSwipeyTabs. Each entry's uniqueId serves as the stable item id,
 * and getItemId, containsItem and findFragment all work from that id. Every list change ends with
 * notifyDataSetChanged so the pager and tabs rebuild from the current list.
 */
package com.ixlevia.photostudio.visual.adapters

import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs
import com.ixlevia.photostudio.visual.components.TabViewProvider

abstract class SwipeyTabsPagerAdapter(
    private val fragmentActivity: FragmentActivity,
    private val viewPager: ViewPager2,
    private val fragmentArgsList: ArrayList<TabBundle>
) : FragmentStateAdapter(fragmentActivity), TabViewProvider {

    /**
     * Lazy, so the inflater is only created when the first tab view is built.
     */
    private val layoutInflater: LayoutInflater by lazy { LayoutInflater.from(fragmentActivity) }

    /**
     * Inserting shifts every later entry one position to the right, and their fragments are
     * matched again by id.
     */
    fun insertFragmentArgs(index: Int, fragmentArgs: TabBundle) {
        fragmentArgsList.add(index, fragmentArgs)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return fragmentArgsList.count()
    }

    fun findFragment(index: Int): Fragment? {
        if (index >= itemCount) {
            return null
        }

        // Matches the "f" plus item id tag that FragmentStateAdapter gives the fragments it adds,
        // so the result is null until that page has been created.
        val tag = "f" + getItemId(index)
        return fragmentActivity.supportFragmentManager.findFragmentByTag(tag)
    }

    /**
     * Stable ids let the adapter keep a fragment across inserts and removals, and containsItem
     * must use the same id mapping.
     */
    override fun getItemId(position: Int): Long {
        return fragmentArgsList[position].uniqueId.toLong()
    }

    fun removeFragmentArgs(index: Int) {
        fragmentArgsList.removeAt(index)
        notifyDataSetChanged()
    }

    fun replaceFragmentArgs(list: List<TabBundle>) {
        // When the list is equal element by element, the notify and the rebuild are skipped.
        if (list != fragmentArgsList)  {
            fragmentArgsList.clear()
            fragmentArgsList.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun createTabView(position: Int, root: ClipartSwipeyTabs): TextView {
        val view = layoutInflater.inflate(R.layout.simple_tab, root, false) as TextView
        view.text = fragmentArgsList[position].tabText
        view.setOnClickListener {
            // Uses the position captured when the view was built, so the tab views must be
            // recreated after the list changes.
            viewPager.currentItem = position
        }

        return view
    }

    override fun getCount(): Int {
        return itemCount
    }

    override fun containsItem(itemId: Long): Boolean {
        return fragmentArgsList.any { it.uniqueId.toLong() == itemId }
    }

    override fun createFragment(position: Int): Fragment {
        val fragmentArgs = fragmentArgsList[position]
        return newFragment(fragmentArgs)
    }

    protected abstract fun newFragment(fragmentArgs: TabBundle): Fragment
}

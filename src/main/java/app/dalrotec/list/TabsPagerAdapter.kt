/*
 * Base ViewPager2 adapter that keeps an ordered list of TabBundle entries and turns each entry
 * into a page and a tab title view. Subclasses only choose the fragment for each tab; ids, tab
 * views and list changes are handled here. The list passed in is kept and changed in place by
 * addTab, removeTab and setTabs, and each of these then calls notifyDataSetChanged.
 */
package app.dalrotec.list

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs
import com.ixlevia.photostudio.visual.components.TabViewProvider
import java.util.ArrayList
import androidx.viewpager2.adapter.FragmentStateAdapter

abstract class TabsPagerAdapter : FragmentStateAdapter, TabViewProvider {

    private val tabsViewPager: ViewPager2
    private val fragmentArgs: ArrayList<TabBundle>
    /**
     * The activity's supportFragmentManager or the fragment's childFragmentManager, matching the
     * constructor used. getFragmentAt searches here, where FragmentStateAdapter adds the pages.
     */
    private val fragmentManager: FragmentManager

    constructor(
        fragmentActivity: FragmentActivity,
        viewPager: ViewPager2,
        fragmentArgsList: ArrayList<TabBundle>
    ) : super(fragmentActivity) {
        tabsViewPager = viewPager
        fragmentArgs = fragmentArgsList
        fragmentManager = fragmentActivity.supportFragmentManager
    }

    constructor(
        fragment: Fragment,
        viewPager: ViewPager2,
        fragmentArgsList: ArrayList<TabBundle>
    ) : super(fragment) {
        tabsViewPager = viewPager
        fragmentArgs = fragmentArgsList
        fragmentManager = fragment.childFragmentManager
    }

    protected abstract fun createTabFragment(tabBundle: TabBundle): Fragment

    override fun createFragment(position: Int): Fragment {
        val tabBundle = fragmentArgs[position]
        return createTabFragment(tabBundle)
    }

    override fun getItemCount() = fragmentArgs.size

    fun addTab(index: Int, fragmentArgs: TabBundle) {
        this.fragmentArgs.add(index, fragmentArgs)
        notifyDataSetChanged()
    }

    fun removeTab(index: Int) {
        fragmentArgs.removeAt(index)
        notifyDataSetChanged()
    }

    private fun selectTab(tabsAdapter: TabsPagerAdapter, position: Int, view: View) {
        tabsAdapter.tabsViewPager.setCurrentItem(position)
    }

    fun setTabs(list: List<TabBundle>) {
        if (list != fragmentArgs) {
            fragmentArgs.clear()
            fragmentArgs.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun getFragmentAt(position: Int): Fragment? {
        if (position >= itemCount) return null
        // FragmentStateAdapter tags each page fragment "f" plus its item id, so uniqueId 7 is
        // found under "f7". Null comes back for a position past the end or for a page not yet
        // created.
        val fragmentTag = "f${getItemId(position)}"
        return fragmentManager.findFragmentByTag(fragmentTag)
    }

    override fun createTabView(position: Int, root: ClipartSwipeyTabs): TextView {
        return (LayoutInflater.from(root.context).inflate(R.layout.tab_title, root, false) as TextView).apply {
            text = fragmentArgs[position].tabText
            setOnClickListener { selectTab(this@TabsPagerAdapter, position, it) }
        }
    }

    /**
     * Item ids are the tabs' uniqueId values, so a page keeps its fragment when tabs move.
     * uniqueIds must be distinct for the pages to stay separate.
     */
    override fun containsItem(itemId: Long): Boolean = fragmentArgs.any { it.uniqueId.toLong() == itemId }

    override fun getItemId(position: Int): Long = fragmentArgs[position].uniqueId.toLong()

    override fun getCount() = itemCount

}

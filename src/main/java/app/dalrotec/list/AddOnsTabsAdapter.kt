/*
 * Supplies the fragment for each add-on tab, chosen by the tab's uniqueId. The TabsPagerAdapter
 * base keeps the tab list, the ids and the tab views.
 */
package app.dalrotec.list

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.photostudio.visual.fragments.AddOnsSearchFragment
import com.ixlevia.photostudio.visual.fragments.AddOnsSwipeyTabsFragment
import com.ixlevia.photostudio.visual.fragments.AllTagsFragment
import java.util.ArrayList

class AddOnsTabsAdapter(
    fragmentActivity: FragmentActivity,
    viewPager: ViewPager2,
    fragmentArgsList: ArrayList<TabBundle>,
) : TabsPagerAdapter(fragmentActivity, viewPager, fragmentArgsList) {

    /**
     * A uniqueId of -100 gets a search fragment, built without the tab's bundle. 1600 and every
     * other id pass the bundle on.
     */
    override fun createTabFragment(tabBundle: TabBundle): Fragment =
        when (tabBundle.uniqueId) {
            -100 -> AddOnsSearchFragment()
            1600 -> AllTagsFragment.newInstance(tabBundle.bundle)
            else -> AddOnsSwipeyTabsFragment.newInstance(tabBundle.bundle)
        }
}

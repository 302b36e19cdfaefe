/*
 * Pages a FragmentStatePagerAdapter through a caller-owned list of tab/fragment pairs, using each
 * pair's fragment as the page. Because getItemPosition always answers POSITION_NONE, every
 * notifyDataSetChanged drops and re-creates all pages, so changes to the list take effect.
 */
package app.ui.adapters

import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.material.tabs.TabLayout
import com.ixlevia.posters.ui.fragment.CreateTextListColumnFragment

// Behavior 1: only the current fragment is resumed.
class TextListPagerAdapter(val fragments: MutableList<Pair<TabLayout.Tab, CreateTextListColumnFragment>>, fm: FragmentManager) : FragmentStatePagerAdapter(fm,
    1) {
    private var currentPosition = -1
    var currentFragment: CreateTextListColumnFragment? = null
        private set

    override fun getItem(position: Int): CreateTextListColumnFragment = fragments[position].second

    override fun getCount() = fragments.size

    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        // Identity check: currentFragment changes only when a different fragment object becomes
        // primary, not on each repeated call for the same page.
        if (currentFragment !== `object`) {
            currentPosition = position
            currentFragment = `object` as? CreateTextListColumnFragment
        }
        super.setPrimaryItem(container, position, `object`)
    }
}

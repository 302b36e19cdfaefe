/*
 * Serves a fixed list of titled fragments to a ViewPager and remembers which one is the pager's
 * primary page.
 */
package app.ui.adapters

import android.content.Context
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

// Behavior 1: only the current fragment is resumed
class TabPagerAdapter(
    private val context: Context,
    val fragments: List<Pair<String, Fragment>>,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm, 1) {

    /**
     * Throws if a pair holds a null fragment.
     */
    override fun getItem(position: Int): Fragment = fragments[position].second!!

    override fun getCount(): Int = fragments.size

    /** The page shown now (the pager's primary item). */
    var currentFragment: Fragment? = null
        private set

    override fun setPrimaryItem(container: android.view.ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        // Updated each time the pager sets its primary page, so it stays null until the first
        // setPrimaryItem call.
        currentFragment = obj as Fragment
    }

    override fun getPageTitle(position: Int): CharSequence? = fragments[position].first
}

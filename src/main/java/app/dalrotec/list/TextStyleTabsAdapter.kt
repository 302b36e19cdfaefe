/*
 * Gives every text style tab a TextStyleFragment built from its bundle. The pages are hosted by
 * the given fragment's child fragment manager.
 */
package app.dalrotec.list

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.photostudio.visual.components.TextStyleFragment
import java.util.ArrayList

class TextStyleTabsAdapter(
    fragment: Fragment,
    viewPager: ViewPager2,
    fragmentArgsList: ArrayList<TabBundle>
) : TabsPagerAdapter(fragment, viewPager, fragmentArgsList) {

    override fun createTabFragment(tabBundle: TabBundle): Fragment =
        TextStyleFragment.newInstance(tabBundle.bundle)

}

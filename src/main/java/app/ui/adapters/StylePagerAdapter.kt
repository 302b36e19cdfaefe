package app.ui.adapters

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.ixlevia.posters.ui.fragment.StylePageFragment

/**
 * The editor's pages: one StylePageFragment for each argument bundle, identified by the bundle's page id.
 */
class StylePagerAdapter(private val activity: FragmentActivity, fragmentArgsList: List<Bundle>) : FragmentStateAdapter(activity) {

    private val fragmentArgsList = ArrayList(fragmentArgsList)

    override fun getItemCount() = fragmentArgsList.size

    override fun getItemId(position: Int) = fragmentArgsList[position].getLong(StylePageFragment.ID)

    override fun containsItem(itemId: Long) = fragmentArgsList.any { it.getLong(StylePageFragment.ID) == itemId }

    override fun createFragment(position: Int) = StylePageFragment.newInstance(fragmentArgsList[position])

    /**
     * The live fragment of a page: FragmentStateAdapter tags it "f" plus the item id. Null past the end or before it
     * was created.
     */
    fun getFragmentAt(index: Int): StylePageFragment? {
        if (index !in 0 until itemCount) return null
        return activity.supportFragmentManager.findFragmentByTag("f" + getItemId(index)) as? StylePageFragment
    }

    fun insertFragmentArgs(index: Int, args: Bundle) {
        fragmentArgsList.add(index, args)
        notifyDataSetChanged()
    }

    fun removeFragmentArgs(index: Int) {
        fragmentArgsList.removeAt(index)
        notifyDataSetChanged()
    }
}

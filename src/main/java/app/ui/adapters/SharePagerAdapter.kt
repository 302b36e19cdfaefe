/*
 * Feeds a ViewPager2 one ShareScreenPagerFragment per triple, built from the triple's Uri and
 * Boolean, while its Long acts as the page's stable id. Both getItemId and containsItem read that
 * Long, so FragmentStateAdapter matches saved fragments to entries by id rather than by position.
 */
package app.ui.adapters

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixlevia.posters.ui.fragment.ShareScreenPagerFragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class SharePagerAdapter(private val activity: FragmentActivity, private val uriList: List<Triple<Long, Uri, Boolean>>) : FragmentStateAdapter(activity) {

    override fun containsItem(itemId: Long) = uriList.any { itemId == it.first }

    override fun createFragment(position: Int): Fragment = ShareScreenPagerFragment.newInstance(uriList[position].second, uriList[position].third)

    override fun getItemCount() = uriList.size

    override fun getItemId(position: Int) = uriList[position].first
}

package app.ui.adapters

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.ixlevia.posters.ui.view.LongBannerView

/**
 * The banner strip's endless pager: while the provider has pages, the count is unbounded and a
 * position shows page position % the provider's count, as of the last updateCount().
 */
class BannerPagerAdapter(private val provider: LongBannerView.BannerContentProvider) : PagerAdapter() {
    private var pageCount = 0

    fun updateCount() {
        pageCount = provider.getCount()
    }

    override fun getCount() = if (pageCount > 0) Int.MAX_VALUE else 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = provider.createView(position % pageCount) ?: View(container.context)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    // Pages are built again after every notifyDataSetChanged, so new banners show at once.
    override fun getItemPosition(obj: Any) = POSITION_NONE
}

/*
 * Shows a group of banners with a title. bind hands the whole list to LongBannerView, and the
 * title text and the title-click payload both come from the first banner.
 */
package app.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.BannerListener
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.view.LongBannerView
import posters.config.BannerConfig

class LongBannerViewHolder(
    itemView: View,
    private val bannerClickListener: BannerListener?,
) : RecyclerView.ViewHolder(itemView) {
    private val bannerView = itemView.findViewById<LongBannerView>(R.id.banner_view)
    private val titleView = itemView.findViewById<TextView>(R.id.bannerTitle)

    /**
     * Expects a non-empty list, since an empty list throws IndexOutOfBoundsException at
     * banners[0].
     */
    fun bind(banners: List<BannerConfig>) {
        bannerView.setOnLongBannerClickListener(bannerClickListener)
        bannerView.setBannerContent(banners)
        titleView.text = banners[0].groupTitle
        titleView.setOnClickListener { onBannerClick(banners) }
    }

    /**
     * Does nothing when no listener was given.
     */
    private fun onBannerClick(banners: List<BannerConfig>) {
        bannerClickListener?.onBannerLoaded(banners[0])
    }
}

/*
 * Passes a list of banners to the LongBannerView in the row, setting the click listener, which may
 * be null, before the content.
 */
package com.ixlevia.posters.ui.adapter.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.view.LongBannerView
import config.Banner
import listeners.OnBannerClickListener

class BannerViewHolder(itemView: View, private val listener: OnBannerClickListener?) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Looked up once at construction, so the item layout must contain banner_view.
     */
    private var bannerView: LongBannerView = itemView.findViewById(R.id.banner_view)

    fun bindBanners(banners: List<Banner>) {
        bannerView.setOnLongBannerClickListener(listener)
        bannerView.setBannerContent(banners)
    }
}

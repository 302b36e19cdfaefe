package com.ixlevia.posters.utils.ads

import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.ads.AbstractAdNetwork

/**
 * The AdMob network (AD_NETWORK_INDEX 0). It keeps the defaults of AbstractAdNetwork, so no ad
 * slot is filled and the app runs without ads.
 */
class AdMob : AbstractAdNetwork() {
    override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder) {
    }
}

package com.ixlevia.posters.utils.ads

import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.ads.AbstractAdNetwork
import com.ixlevia.photostudio.ads.NativeAdViewHolder

/**
 * The AdMob entry of the ad network registry (AD_NETWORK_INDEX 0). The app names no AdMob ad
 * units, so this network never reports itself ready (shouldShowAds stays false) and the screens show
 * no ads through it; only native rows handed back are unbound.
 */
class AdMob : AbstractAdNetwork() {
    override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        (viewHolder as? NativeAdViewHolder)?.unbind()
    }
}

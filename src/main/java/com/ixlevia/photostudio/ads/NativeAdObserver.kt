/*
 * Passes cached native ad updates to an optional listener, reporting failure or success based on
 * the holder's state.
 */
package com.ixlevia.photostudio.ads

import androidx.lifecycle.Observer
import com.intentsoftware.addapptr.AATKit
import com.intentsoftware.addapptr.ad.NativeAdData
import com.ixlevia.photostudio.ads.AbstractAdNetwork.CachedAd
import com.ixlevia.photostudio.ads.AbstractAdNetwork.NativeAdListener

internal class NativeAdObserver(private val listener: NativeAdListener?) : Observer<CachedAd> {
    override fun onChanged(holder: CachedAd) {
        // Throws ClassCastException if the update is any other CachedAd type.
        holder as AddApptrNetwork.PlacementHolder
        when {
            // A shown holder counts as a failed load, and this is checked before the ad itself.
            holder.shown -> {
                listener?.onNativeAdFailedToLoad()
                holder.liveData.m(this)
            }
            holder.ad != null -> {
                val ad = holder.ad as NativeAdData
                // An expired ad produces no listener call, neither loaded nor failed.
                if (!AATKit.isNativeAdExpired(ad)) {
                    listener?.apply {
                        AATKit.reportAdSpaceForPlacement(holder.placementId)
                        listener.onNativeAdLoaded(holder.ad)
                    }
                }
                holder.liveData.m(this)
            }
        }
    }
}

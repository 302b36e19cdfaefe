/*
 * Shows a bottom ad in an activity, either an adaptive banner or a native ad, chosen once from the
 * USE_ADAPTIVE_BANNER setting. In native mode showBottomAd schedules a load with this object as
 * listener, and onNativeAdLoaded binds the result on the UI thread. The visible flag from
 * setVisible decides whether an arriving ad is bound or destroyed, and releaseAd frees whichever
 * kind is in use.
 */
package com.ixlevia.posters.utils.ads

import android.view.View
import android.view.ViewStub

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ixlevia.photostudio.utils.AdsUtils
import com.ixlevia.photostudio.utils.ads.listener.NativeAdListener
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.adapter.viewholder.NativeAdViewHolder

import f.g.i.x

import app.context.StudioLib as AppHelper

import kotlin.lazy

class BottomAdLayoutController(private val activity: AppCompatActivity) : NativeAdListener {
    /**
     * Lazy, so the stub is inflated only on first use and never twice.
     */
    private val nativeAdLayout: View by lazy {
        activity.findViewById<ViewStub>(R.id.native_ad_layout).inflate()
    }
    private val useAdaptiveBanner = AppHelper.getSettings().getBoolean("USE_ADAPTIVE_BANNER")
    private var visible = true
    /**
     * The ad currently bound, kept so it can be destroyed when replaced or released.
     */
    private var nativeAd: Any? = null

    override fun onNativeAdLoaded(ad: Any?) {
        if (ad == null) return
        activity.runOnUiThread {
            // If the activity is gone or the controller is hidden, the new ad is destroyed
            // instead, unless it is the one already held.
            if (!AppHelper.isActivityGone(activity)) {
                if (isVisible()) {
                    if (ad != nativeAd) AdsUtils.destroyNativeAd(nativeAd)
                    nativeAd = ad
                    val adView = nativeAdLayout.findViewById<UnifiedNativeAdView>(R.id.native_ad)
                    NativeAdViewHolder.bindNativeAd(nativeAd as UnifiedNativeAd, adView)
                } else if (ad != nativeAd) AdsUtils.destroyNativeAd(ad)
            } else if (ad != nativeAd) AdsUtils.destroyNativeAd(ad)
        }
    }

    override fun onNativeAdFailed() {

    }

    fun isVisible(): Boolean {
        return visible
    }

    fun releaseAd() {
        if (useAdaptiveBanner) AdsUtils.releaseAdaptiveBanner(activity) else AdsUtils.destroyNativeAd(nativeAd)
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        if (!visible && !useAdaptiveBanner) {
            activity.findViewById<View>(R.id.native_ad_layout)?.let { x.a(it, false) }
        }
    }

    fun showBottomAd() {
        if (useAdaptiveBanner) {
            AdsUtils.showAdaptiveBanner(activity)
        } else {
            activity.findViewById<View>(R.id.bottom_ad_layout)?.let { adLayout ->
                adLayout.postDelayed({
                    AdsUtils.loadNativeAd(activity, this, 10)
                }, 250)
            }
        }
    }
}

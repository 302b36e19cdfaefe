/*
 * Shows a Google Mobile Ads native ad in a list row. bind keeps one ad per holder, destroys the
 * previous ad when a different one arrives, and hides the row for any other value. The companion's
 * bindAd registers the asset views, fills them from the ad, and only then calls setNativeAd.
 */
package com.ixlevia.posters.ui.adapter.viewholder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd as NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView as NativeAdView
import com.ixlevia.photostudio.visual.adapters.viewholders.BaseViewHolder
import com.ixlevia.posters.R

class NativeAdViewHolder(view: View) : BaseViewHolder<Any?>(view) {
    /**
     * Not cleared when a non-ad value hides the row, so getNativeAd can still return the earlier
     * ad.
     */
    private var nativeAd: NativeAd? = null
    private var adView: NativeAdView = view.findViewById(R.id.native_ad)

    override fun bind(value: Any?) {
        if (value is NativeAd) {
            // Рекламу потенциально можно переиспользовать
            if (nativeAd != value) {
                // Binding the same ad again skips destroy, so a reused ad stays alive while it is
                // shown again.
                nativeAd?.destroy()
            }
            nativeAd = value
            NativeAdBinder.bindAd(value, adView)
            itemView.visibility = View.VISIBLE
        } else {
            // GONE takes the row out of layout, so non-ad slots use no space.
            itemView.visibility = View.GONE
        }
    }

    companion object NativeAdBinder {
        /**
         * Any exception, such as a failed cast when a layout view has another type, ends binding
         * early; setNativeAd is then never reached.
         */
        fun bindAd(nativeAd: NativeAd, adView: NativeAdView) {
            // Should be called before adView.setNativeAd
            try {
                // Необходимо зарегистрировать Views с медиа контентом
                adView.headlineView = adView.findViewById(R.id.ad_headline)
                adView.bodyView = adView.findViewById(R.id.ad_body)
                adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
                adView.imageView = adView.findViewById(R.id.ad_app_icon)
                adView.priceView = adView.findViewById(R.id.ad_price)
                adView.starRatingView = adView.findViewById(R.id.ad_stars)
                adView.storeView = adView.findViewById(R.id.ad_store)
                adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

                (adView.headlineView as TextView).text = nativeAd.headline

                // Если у пришедшего контента null значение, то его не указываем
                adView.bodyView?.visibility = if (nativeAd.body == null) {
                    // INVISIBLE keeps the slot's space, so rows with and without a body line up;
                    // the other text assets follow the same rule.
                    View.INVISIBLE
                } else {
                    (adView.bodyView as TextView).text = nativeAd.body
                    View.VISIBLE
                }

                adView.callToActionView?.visibility = if (nativeAd.callToAction == null) {
                    View.INVISIBLE
                } else {
                    (adView.callToActionView as Button).text = nativeAd.callToAction
                    View.VISIBLE
                }

                adView.imageView?.visibility = if (nativeAd.images.isEmpty()) {
                    // Unlike the text assets, a missing image collapses the view; with three
                    // images only images[0] is shown.
                    View.GONE
                } else {
                    (adView.imageView as ImageView).setImageDrawable(nativeAd.images[0].drawable)
                    View.VISIBLE
                }

                adView.priceView?.visibility = if (nativeAd.price == null) {
                    View.INVISIBLE
                } else {
                    (adView.priceView as TextView).text = nativeAd.price
                    View.VISIBLE
                }

                adView.storeView?.visibility = if (nativeAd.store == null) {
                    View.INVISIBLE
                } else {
                    (adView.storeView as TextView).text = nativeAd.store
                    View.VISIBLE
                }

                adView.starRatingView?.visibility = if (nativeAd.starRating == null) {
                    View.INVISIBLE
                } else {
                    (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
                    View.VISIBLE
                }

                // Advertiser visibility is never changed here. Its text is cleared when the ad
                // has none.
                if (adView.advertiserView != null) {
                    // Clearing the text stops a recycled row from showing the previous ad's
                    // advertiser.
                    if (nativeAd.advertiser != null) {
                        (adView.advertiserView as TextView).text = nativeAd.advertiser
                    } else {
                        (adView.advertiserView as TextView).text = null
                    }
                }

                // This method tells the Google Mobile Ads SDK that you have finished populating your
                // native ad view with this native ad.
                adView.setNativeAd(nativeAd)
            } catch (e: Exception) {
                // Failures while binding the ad are ignored
            }
        }
    }

    /**
     * Returns the ad stored by the latest bind that received a NativeAd, even if filling its views
     * failed, or null before any such bind.
     */
    fun getNativeAd(): NativeAd? {
        return nativeAd
    }
}

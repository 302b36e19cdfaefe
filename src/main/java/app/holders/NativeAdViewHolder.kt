/*
 * Shows a Google Mobile Ads unified native ad inside a list row. bind accepts any value, but only
 * a NativeAd makes the row visible; anything else hides it. The holder keeps the last ad it
 * showed, so a different ad arriving destroys the old one. The companion's populate maps each
 * asset onto the child views of the NativeAdView and then registers the ad with it.
 */
package app.holders

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import app.miniature.ListItemViewHolder
import com.google.android.gms.ads.formats.UnifiedNativeAd as NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView as NativeAdView
import com.ixlevia.posters.R
import logging.Logger

class NativeAdViewHolder(
    view: View
) : ListItemViewHolder<Any?>(view) {

    private val adView = view.findViewById<NativeAdView>(R.id.native_ad)
    private var nativeAd: NativeAd? = null

    override fun bind(value: Any?) {
        if (value is NativeAd) {
            // Destroys the previous ad only when a different one arrives, so rebinding the same ad
            // leaves it usable.
            if (nativeAd != value) {
                nativeAd?.destroy()
            }
            nativeAd = value
            populate(value, adView)
            itemView.isVisible = true
        } else {
            itemView.isGone = true
        }
    }

    override fun unbind() {
        // Collapses the row and drops the stored reference, so the next bind has no earlier ad to
        // destroy.
        itemView.isGone = true
        nativeAd = null
    }

    companion object {
        /**
         * Each asset view is first looked up and assigned to the NativeAdView, then filled from
         * the ad. Any exception, such as a failed cast, is logged and swallowed, which can leave
         * the view partly filled.
         */
        fun populate(nativeAd: NativeAd, adView: NativeAdView) {
            try {
                adView.apply {
                    headlineView = findViewById(R.id.ad_headline)
                    bodyView = findViewById(R.id.ad_body)
                    callToActionView = findViewById(R.id.ad_call_to_action)
                    iconView = findViewById(R.id.ad_app_image)
                    mediaView = findViewById(R.id.ad_app_media_view)
                    priceView = findViewById(R.id.ad_price)
                    starRatingView = findViewById(R.id.ad_stars)
                    storeView = findViewById(R.id.ad_store)
                    advertiserView = findViewById(R.id.ad_advertiser)

                    (headlineView as TextView).text = nativeAd.headline
                    mediaView?.setMediaContent(nativeAd.mediaContent)

                    bodyView?.let {
                        // When absent, the body and call to action turn invisible and keep their
                        // space, while the icon, price, store, rating and advertiser views
                        // collapse with isGone.
                        it.isInvisible = nativeAd.body == null

                        nativeAd.body?.let { body ->
                            (it as TextView).text = body
                        }
                    }
                    callToActionView?.let {
                        it.isInvisible = nativeAd.callToAction == null

                        nativeAd.callToAction?.let { callToAction ->
                            (it as Button).text = callToAction
                        }
                    }
                    iconView?.let {
                        it.isGone = nativeAd.icon == null

                        nativeAd.icon?.let { icon ->
                            (it as ImageView).setImageDrawable(icon.drawable)
                        }
                    }
                    priceView?.let {
                        it.isGone = nativeAd.price == null

                        nativeAd.price?.let { price ->
                            (it as TextView).text = price
                        }
                    }
                    storeView?.let {
                        it.isGone = nativeAd.store == null

                        nativeAd.store?.let { store ->
                            (it as TextView).text = store
                        }
                    }
                    starRatingView?.let {
                        it.isGone = nativeAd.starRating == null

                        // The rating arrives as a Double and the RatingBar needs a Float.
                        nativeAd.starRating?.let { rating ->
                            (it as RatingBar).rating = rating.toFloat()
                        }
                    }
                    advertiserView?.let {
                        it.isGone = nativeAd.advertiser == null

                        nativeAd.advertiser?.let { advertiser ->
                            (it as TextView).text = advertiser
                        }
                    }
                    // Runs after every asset view is assigned, so the ad is registered with the
                    // finished layout.
                    setNativeAd(nativeAd)
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }
}

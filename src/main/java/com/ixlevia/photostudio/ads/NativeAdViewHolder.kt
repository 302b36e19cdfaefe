/*
 * Binds a native ad item into a list row, choosing an AdMob layout or a default layout by the ad's
 * network. bind logs and ignores anything that is not NativeAdData, and it detaches the previously
 * attached ad when a different one arrives. It rebuilds the row only when the new ad differs from
 * the held one: asset views are found again after inflation, filled through hide-on-null helpers,
 * and then the ad is attached. unbind hides the row and detaches the ad.
 */
package com.ixlevia.photostudio.ads

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAdView as NativeAdView
import com.intentsoftware.addapptr.AdNetwork
import com.intentsoftware.addapptr.ad.NativeAdData
import com.intentsoftware.addapptr.internal.ad.NativeAd
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.posters.R
import app.miniature.ListItemViewHolder
import kotlin.jvm.internal.Ref
import logging.Logger

class NativeAdViewHolder(view: View, val adLocation: Int) : ListItemViewHolder<Any?>(view) {
    /**
     * Asset views found by bindViews in the current layout; each one is null when that layout
     * lacks its id.
     */
    private var headlineView: TextView? = null
    private var appImageView: View? = null
    private var bodyView: TextView? = null
    private var callToActionButton: Button? = null
    private var advertiserView: TextView? = null
    private var ratingBar: RatingBar? = null

    /**
     * Ad currently attached to this row; it is null before the first bind and again after unbind.
     */
    private var adData: NativeAdData? = null

    private fun bindViews() {
        headlineView = itemView.findViewById(R.id.ad_headline)
        appImageView = itemView.findViewById(R.id.ad_app_image)
        bodyView = itemView.findViewById(R.id.ad_body)
        callToActionButton = itemView.findViewById(R.id.ad_call_to_action)
        advertiserView = itemView.findViewById(R.id.ad_advertiser)
        ratingBar = itemView.findViewById(R.id.ad_stars)
    }

    private fun onAdContainerClick(nativeViewRef: Ref.ObjectRef<View?>, v: View) {
        (nativeViewRef.element as ViewGroup).performClick()
    }

    /**
     * A null url hides the view; otherwise the view is shown and Glide loads the url, which needs
     * the view to be an ImageView for the cast.
     */
    private fun loadImage(view: View?, url: String?) {
        view ?: return
        if (url == null) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            Glide.with(view)
                .load(url)
                .into(view as ImageView)
        }
    }

    /**
     * A null rating hides the bar. A non-null rating sets the value and shows the bar.
     */
    private fun bindRating(ratingBar: RatingBar?, rating: NativeAd.NativeAdRating?) {
        ratingBar ?: return
        if (rating == null) {
            ratingBar.visibility = View.GONE
        } else {
            ratingBar.rating = rating.value.toFloat()
            ratingBar.visibility = View.VISIBLE
        }
    }

    private fun bindText(textView: TextView?, text: String?) {
        textView ?: return
        if (text == null) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    override fun bind(ad: Any?) {
        if (ad !is NativeAdData) {
            Logger.d("AATKit: %s", ad)
            return
        }

        // Identity check: a different ad object is detached from the layout before anything else
        // is changed.
        val old = adData
        if (old !== ad && old != null) {
            old.detachFromLayout()
        }

        // Equality check: binding an equal ad again leaves the current layout and attachment as
        // they are.
        if (adData != ad) {
            adData = ad

            val container = itemView as ViewGroup
            container.visibility = View.VISIBLE
            container.setBackgroundColor(
                CommonUtils.getThemeColor(itemView.context, R.attr.colorPrimary)
            )

            // Held in a Ref so the click lambda set below reads whatever view was stored last.
            val nativeViewRef =
                Ref.ObjectRef<View?>().apply {
                    element = if (container.childCount == 0) null else container.getChildAt(0) as ViewGroup
                }

            val v = container.findViewById<View?>(R.id.native_ad_content)
            when {
                ad.network === AdNetwork.ADMOB || ad.network === AdNetwork.DFP -> {
                    if (nativeViewRef.element == null || v == null) {
                        container.removeAllViews()
                        // Given a root, View.inflate attaches the layout and returns the root, so
                        // native_ad is looked up inside the container.
                        val admobView = View.inflate(container.context, R.layout.native_view_admob, container)
                        nativeViewRef.element = (admobView as ViewGroup).findViewById(R.id.native_ad)
                    }
                    bindViews()
                    callToActionButton!!.setOnClickListener(null)
                    (nativeViewRef.element as? NativeAdView)?.apply {
                        // Registers the freshly found asset views with the NativeAdView; this is
                        // skipped if native_ad is not a NativeAdView.
                        callToActionView = callToActionButton
                        bodyView = this@NativeAdViewHolder.bodyView
                        headlineView = this@NativeAdViewHolder.headlineView
                        iconView = appImageView
                    }
                }
                // Other networks: the default layout is inflated when there is no child yet or the
                // child is an AdMob view, while an existing non-AdMob child is reused with the
                // asset views found by an earlier bind.
                nativeViewRef.element == null || nativeViewRef.element is NativeAdView -> {
                    // An AdMob view is destroyed and removed before the default layout replaces
                    // it.
                    if (nativeViewRef.element != null) {
                        (nativeViewRef.element as NativeAdView).destroy()
                        container.removeAllViews()
                    }
                    // This returns the container itself, so a tap on the button performs a click
                    // on the container.
                    nativeViewRef.element =
                        View.inflate(container.context, R.layout.native_view_default, container) as ViewGroup
                    bindViews()
                    callToActionButton!!.setOnClickListener { onAdContainerClick(nativeViewRef, it) }
                }
            }

            headlineView!!.text = ad.getTitle()

            loadImage(appImageView, ad.getImageUrl())

            bindText(bodyView, ad.getDescription())
            bindText(callToActionButton, ad.getCallToAction())
            bindText(advertiserView, ad.getAdvertiser())
            bindRating(ratingBar, ad.getRating())

            nativeViewRef.element?.let { ad.attachToLayout(it as ViewGroup, appImageView, null, callToActionButton) }
        }
    }

    /**
     * The row is hidden first, so a recycled row shows nothing until the next bind makes the
     * container visible again.
     */
    override fun unbind() {
        itemView.visibility = View.GONE
        adData?.detachFromLayout()
        adData = null
    }
}

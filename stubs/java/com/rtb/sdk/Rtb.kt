// Stand-in for the RTB ad SDK's public types (see app/core/SdkCore.kt).
package com.rtb.sdk

import app.dsp.DspAdapter

/**
 * Declares the RTB SDK's ad, bid and delegate types as plain holders; networkNameOf returns the
 * fixed name Gravite for every ad.
 */
enum class RTBGender { MALE, FEMALE, OTHER }

data class RTBBidInfo(val price: Float?, val bidId: String, val creativeId: String?, val priceEncrypted: String?)

class RTBNativeAd(
    val title: String?,
    val advertiser: String?,
    val callToAction: String?,
    val imageUrl: String?,
    val iconUrl: String?,
    val starRating: Int?,
    val body: String?,
    val clickUrl: String,
    val clickTrackers: List<String>,
    val impressionTrackers: List<String>,
) {
    var interactionDelegate: RTBNativeAdInteractionDelegate? = null

    companion object {
        @JvmStatic fun networkNameOf(ad: RTBNativeAd) = "Gravite"
    }
}

interface RTBNativeAdInteractionDelegate {
    fun nativeAdDidResumeAfterAd(ad: RTBNativeAd, networkName: String)
}

interface RTBNativeAdLoadDelegate {
    fun nativeAdDidReceiveAd(ad: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String)
    fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String)
}

interface RTBDSPDelegate {
    fun dspDidCollectSignals(dsp: DspAdapter, signals: Map<String, String>)
    fun dspDidFailToCollectSignals(dsp: DspAdapter, error: String)
}

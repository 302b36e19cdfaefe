package com.rtb.sdk.protocols

import ads.BannerAd

/**
 * Set of methods RTB banner notifies itself about its state
 */
interface RTBDSPBannerDelegate {
    /**
     * Every callback carries networkName so the receiver knows which network raised the event.
     */
    fun onAdLoaded(ad: BannerAd, networkName: String)

    fun onAdDisplayed(ad: BannerAd, networkName: String)

    fun onAdFailedToLoad(ad: BannerAd, errorMessage: String, networkName: String)

    fun onAdClicked(ad: BannerAd, networkName: String)

    fun onAdClosed(ad: BannerAd, networkName: String)
}

/*
 * Callbacks through which an interstitial ad reports loading, load failure, display, clicks and
 * closing, each with its network name.
 */
package com.rtb.sdk.protocols

import ads.InterstitialAd

interface RTBDSPInterstitialDelegate {
    fun onAdLoaded(ad: InterstitialAd, networkName: String)

    fun onAdFailedToLoad(ad: InterstitialAd, errorMessage: String, networkName: String)

    fun onAdDisplayed(ad: InterstitialAd, networkName: String)

    fun onAdClicked(ad: InterstitialAd, networkName: String)

    fun onAdClosed(ad: InterstitialAd, networkName: String)
}

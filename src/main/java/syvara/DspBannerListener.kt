/*
 * Forwards banner events from a DSP adapter to the loader's listener. Each event is logged at
 * debug level and then posted to the main handler. Events carry the adapter's networkName as the
 * source, not the loader's sdkName. The load callback depends on AdResponseListener having stored
 * loader.lastResponse first.
 */
package syvara

import ads.BannerAd
import android.util.Log
import com.rtb.sdk.protocols.RTBDSPBannerDelegate
import logging.SdkLogger

class DspBannerListener(val loader: RtbAdLoader) : RTBDSPBannerDelegate {

    override fun onAdClosed(ad: BannerAd, networkName: String) {
        if (SdkLogger.isLoggable(Log.DEBUG)) {
            SdkLogger.log(Log.DEBUG, SdkLogger.format(loader.logTag, "for DSP adapter with name: $networkName"))
        }
        // The close event is forwarded to the listener as onAdImpression.
        loader.mainHandler.post {
            loader.listener.onAdImpression(networkName)
        }
    }

    override fun onAdDisplayed(ad: BannerAd, networkName: String) {
        if (SdkLogger.isLoggable(Log.DEBUG)) {
            SdkLogger.log(Log.DEBUG, SdkLogger.format(loader.logTag, "for DSP adapter with name: $networkName"))
        }
        loader.mainHandler.post {
            loader.listener.onAdDisplayed(networkName)
        }
    }

    /**
     * A failure is attributed to the DSP network that raised it.
     */
    override fun onAdFailedToLoad(ad: BannerAd, errorMessage: String, networkName: String) {
        if (SdkLogger.isLoggable(Log.DEBUG)) {
            SdkLogger.log(
                Log.DEBUG,
                SdkLogger.format(loader.logTag, "error: $errorMessage - for DSP adapter with name: $networkName")
            )
        }
        loader.mainHandler.post {
            loader.listener.onAdFailed(errorMessage, networkName)
        }
    }

    override fun onAdClicked(ad: BannerAd, networkName: String) {
        if (SdkLogger.isLoggable(Log.DEBUG)) {
            SdkLogger.log(Log.DEBUG, SdkLogger.format(loader.logTag, "for DSP adapter with name: $networkName"))
        }
        loader.mainHandler.post {
            loader.listener.onAdClicked(networkName)
        }
    }

    /**
     * A load counts only when the adapter exposes a banner view and a response was stored by
     * AdResponseListener.onAdLoaded. If either is missing, the load is treated as a failure.
     */
    override fun onAdLoaded(ad: BannerAd, networkName: String) {
        val bannerView = ad.bannerView
        val response = loader.lastResponse

        if (bannerView == null || response == null) {
            if (SdkLogger.isLoggable(Log.DEBUG)) {
                SdkLogger.log(Log.DEBUG, SdkLogger.format(loader.logTag, "Failed to get the banner ad view from the DSP adapter with name: $networkName"))
            }
            // Unlike the other callbacks, this failure is reported on the calling thread rather
            // than posted to mainHandler.
            loader.listener.onAdFailed("Failed to get the ad view!", networkName)
            return
        }

        // The listener receives the stored auction response, not the BannerAd.
        loader.mainHandler.post {
            loader.listener.onAdLoaded(response, networkName)
        }
    }
}

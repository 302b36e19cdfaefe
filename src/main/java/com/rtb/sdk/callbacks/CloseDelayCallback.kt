package com.rtb.sdk.callbacks

import mraid.webview.FullscreenConfig

/**
 * Callback that forwards a close delay to the ad view.
 */
class CloseDelayCallback(private val adView: FullscreenConfig) : (Int) -> Unit {

    /**
     * Passes the delay through unchanged to the ad view.
     */
    override fun invoke(delay: Int) {
        adView.setCloseDelay(delay)
    }
}

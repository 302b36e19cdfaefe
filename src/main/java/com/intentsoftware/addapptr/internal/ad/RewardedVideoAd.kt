/*
 * Adds a rewarded tag constant and SSV info to fullscreen ads; subclasses can read the info, but
 * only this class's overridable setter assigns it.
 */
package com.intentsoftware.addapptr.internal.ad

import com.intentsoftware.addapptr.RewardedAdSSVInfo

internal abstract class RewardedVideoAd : FullscreenAd() {
    companion object {
        const val REWARDED_VIDEO_TAG = "RewardedVideo"
    }

    protected var info: RewardedAdSSVInfo? = null
        private set

    internal open fun setRewardedAdSSVInfo(info: RewardedAdSSVInfo?) {
        this.info = info
    }
}

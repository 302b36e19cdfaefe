// Stand-in for the AATKit ad SDK's SuperAwesome rewarded video (see com/taltator/addapptr/AATKit.kt).
package com.taltator.addapptr.internal.ad.rewardedvideos

import com.taltator.addapptr.internal.ad.RewardedVideoAd

internal class SuperAwesomeRewardedVideo : RewardedVideoAd()

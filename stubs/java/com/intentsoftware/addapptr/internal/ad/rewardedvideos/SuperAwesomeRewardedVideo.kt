// Stand-in for the AATKit ad SDK's SuperAwesome rewarded video (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.internal.ad.rewardedvideos

import com.intentsoftware.addapptr.internal.ad.RewardedVideoAd

internal class SuperAwesomeRewardedVideo : RewardedVideoAd()

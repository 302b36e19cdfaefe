// Stand-in for the AATKit ad SDK's ad configs (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.internal.config

import com.intentsoftware.addapptr.AdNetwork
import com.intentsoftware.addapptr.AdType
import com.intentsoftware.addapptr.BannerPlacementSize

/** One network config of a placement; size holds the ad type it serves. */
class AdConfig(
    val network: AdNetwork,
    val size: AdType,
    val placementName: String? = null,
    val supportedPlacementSizes: Set<BannerPlacementSize> = emptySet(),
)

/** A placement config picked with the chance share / sum of shares. */
class PlacementConfig(val share: Int)

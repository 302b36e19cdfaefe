// Stand-in for the AATKit ad SDK's ad configs (see com/taltator/addapptr/AATKit.kt).
package com.taltator.addapptr.internal.config

import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.AdType
import com.taltator.addapptr.BannerPlacementSize

/** One network config of a placement; size holds the ad type it serves. */
class AdConfig(
    val network: AdNetwork,
    val size: AdType,
    val placementName: String? = null,
    val supportedPlacementSizes: Set<BannerPlacementSize> = emptySet(),
)

/** A placement config picked with the chance share / sum of shares. */
class PlacementConfig(val share: Int)

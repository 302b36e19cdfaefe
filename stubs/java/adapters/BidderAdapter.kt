// Stand-in for the RTB ad SDK's bidder adapter (see app/core/SdkCore.kt).
package adapters

import ads.BannerAd
import com.rtb.sdk.protocols.RTBBidderExtraInfo

interface BidderAdapter : BannerAd {
    val bidderName: String
    fun renderCreative(markup: String, extraInfo: RTBBidderExtraInfo)
}

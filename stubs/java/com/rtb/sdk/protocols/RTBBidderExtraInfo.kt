// Stand-in for the RTB ad SDK's bidder extras (see app/core/SdkCore.kt).
package com.rtb.sdk.protocols

class RTBBidderExtraInfo(val clickUrl: String?, val impressionUrl: String?)

// Stand-in for the RTB ad SDK's bid response (see app/core/SdkCore.kt).
package com.rtb.sdk.response

class RtbAdResponse(
    var markup: String,
    val price: Float?,
    val bidId: String?,
    val creativeId: String?,
    val priceEncrypted: String?,
    var clickUrl: String?,
    var impressionUrl: String?,
    val bidderName: String?,
)

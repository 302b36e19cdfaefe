// Stand-in for the RTB ad SDK's banner loader listener (see app/core/SdkCore.kt).
package syvara

import com.rtb.sdk.response.RtbAdResponse

interface BaseIndexItem {
    fun onAdLoaded(response: RtbAdResponse, networkName: String)
    fun onAdFailed(errorMessage: String, networkName: String)
    fun onAdImpression(networkName: String)
    fun onAdDisplayed(networkName: String)
    fun onAdClicked(networkName: String)
}

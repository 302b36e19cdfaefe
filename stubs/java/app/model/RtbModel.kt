// Stand-in for the RTB ad SDK's banner request (see app/core/SdkCore.kt). There is no ad server:
// a request is answered with "no ad".
package app.model

import com.rtb.sdk.response.RtbAdResponse

interface AdListener2 {
    fun onError(errorMessage: String)
    fun onAdLoaded(response: RtbAdResponse)
}

class BackgroundItem {
    var listener: AdListener2? = null

    fun load(params: Map<String, String>) {
        listener?.onError("no ad")
    }
}

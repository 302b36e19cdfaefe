// Stand-in for the RTB ad SDK's ad request (see app/core/SdkCore.kt). There is no ad server: a
// request is answered with "no ad".
package app.loader

import com.rtb.sdk.response.RtbAdResponse

interface AdListener {
    fun onError(errorMessage: String)
    fun onAdLoaded(response: RtbAdResponse)
}

class AdRequestLoader {
    var listener: AdListener? = null

    fun load(params: Map<String, String>) {
        listener?.onError("no ad")
    }
}

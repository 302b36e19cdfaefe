/*
 * Handles the outcome of an ad request for an RtbAdLoader. On failure it clears the loader's
 * stored response and reports the error. On success it stores the response, then either hands the
 * markup to the bidder adapter whose name matches or reports the load directly. Each listener
 * callback and render call is posted to the main looper.
 */
package syvara

import android.util.Log
import app.model.AdListener2
import com.rtb.sdk.response.RtbAdResponse
import com.rtb.sdk.protocols.RTBBidderExtraInfo
import logging.SdkLogger

class AdResponseListener(val loader: RtbAdLoader) : AdListener2 {
    override fun onError(errorMessage: String) {
        if (SdkLogger.isLoggable(Log.DEBUG)) {
            SdkLogger.log(Log.DEBUG, SdkLogger.format(loader.logTag, "Failure: $errorMessage"))
        }

        loader.lastResponse = null
        loader.mainHandler.post {
            loader.listener.onAdFailed(errorMessage, loader.sdkName)
        }
    }

    override fun onAdLoaded(response: RtbAdResponse) {
        if (SdkLogger.isLoggable(Log.DEBUG)) {
            SdkLogger.log(Log.DEBUG, SdkLogger.format(loader.logTag, "Ad request success!"))
        }

        // This must be set before findActiveBidder, which matches adapters against
        // lastResponse.bidderName.
        loader.lastResponse = response
        loader.findActiveBidder()?.let { adapter ->
            if (SdkLogger.isLoggable(Log.DEBUG)) {
                SdkLogger.log(Log.DEBUG, SdkLogger.format(loader.logTag, "Will pass the ad to ${response.bidderName}"))
            }

            // Replaces the literal ${AUCTION_PRICE} macro with the winning price. The result stays
            // null when the response has no impression URL.
            val impressionUrls = response.impressionUrl?.replace("\${AUCTION_PRICE}", response.price.toString())
            loader.mainHandler.post {
                adapter.renderCreative(
                    response.markup,
                    RTBBidderExtraInfo(response.clickUrl, impressionUrls)
                )
            }
            // Returning here skips the direct onAdLoaded report below.
            return
        }

        loader.mainHandler.post {
            loader.listener.onAdLoaded(response, loader.sdkName)
        }
    }
}

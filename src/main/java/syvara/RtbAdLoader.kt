/*
 * Holds the state shared by one RTB ad request flow. That state is the listener, the main-thread
 * handler, the last response and the bidder adapters. The loader also wires its request sender to
 * an AdResponseListener.
 */
package syvara

import adapters.BidderAdapter
import android.os.Handler
import android.os.Looper
import app.ads.SignalCollector
import app.model.BackgroundItem
import com.rtb.sdk.response.RtbAdResponse
import logging.TagSupplier

class RtbAdLoader(val listener: BaseIndexItem) {

    val logTag: TagSupplier = TagSupplier { "RTBAdLoader" }

    val requestSender = BackgroundItem()
    val parser = SignalCollector()

    val sdkName = "Gravite"
    val mainHandler = Handler(Looper.getMainLooper())
    val dspDelegate = DspBannerListener(this)

    /**
     * Written by AdResponseListener. Read by findActiveBidder and DspBannerListener.onAdLoaded.
     */
    var lastResponse: RtbAdResponse? = null
    var bidders: List<BidderAdapter>? = null

    init {
        // The response listener is attached at construction.
        requestSender.listener = AdResponseListener(this)
    }

    /**
     * Returns the first adapter whose bidderName equals the stored response's bidderName. The
     * result is null when bidders is unset or nothing matches.
     */
    fun findActiveBidder(): BidderAdapter? {
        return bidders?.find { bidder ->
            bidder.bidderName == lastResponse?.bidderName
        }
    }
}

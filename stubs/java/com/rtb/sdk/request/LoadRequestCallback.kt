// Stand-in for the RTB ad SDK's deferred ad request (see app/core/SdkCore.kt).
package com.rtb.sdk.request

import app.ads.AdPlacement
import app.loader.AdRequestLoader

class LoadRequestCallback(private val loader: AdRequestLoader, private val placement: AdPlacement) : () -> Unit {
    override fun invoke() {
        loader.load(mapOf("placementId" to placement.placementId.toString(), "bundleId" to placement.bundleId))
    }
}

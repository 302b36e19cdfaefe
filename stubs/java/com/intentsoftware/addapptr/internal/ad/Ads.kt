// Stand-in for the AATKit ad SDK's ad types (see com/intentsoftware/addapptr/AATKit.kt). No ad is ever
// fetched: a VAST load builds its request and reports that nothing was loaded.
package com.intentsoftware.addapptr.internal.ad

import android.app.Activity
import android.net.Uri
import com.intentsoftware.addapptr.BannerSize
import com.intentsoftware.addapptr.VASTRequestParameters
import com.intentsoftware.addapptr.internal.config.AdConfig
import com.intentsoftware.addapptr.internal.module.TargetingInformation
import kotlin.random.Random

abstract class Ad {
    lateinit var config: AdConfig
    var targetingInformation: TargetingInformation? = null
}

abstract class FullscreenAd : Ad()

interface NativeAd {
    class NativeAdRating(val value: Double, val scale: Double)
}

abstract class VASTAd : Ad() {
    lateinit var activity: Activity
        private set
    var requestParameters: VASTRequestParameters? = null
    val randomValue = Random.nextLong(1, Long.MAX_VALUE)
    /** The request of the last load; there is no network to send it to. */
    var requestUrl: String? = null
        private set

    open fun load(activity: Activity, adId: String, size: BannerSize): Boolean {
        this.activity = activity
        val parameters = LinkedHashMap<String, String>()
        putDefaultRequestParameters(parameters)
        requestParameters?.let { putGeneralRequestParametersMap(parameters, it) }
        putSDKRequestParameters(parameters, adId)
        requestUrl = Uri.parse(getBaseUrl()).buildUpon().apply {
            parameters.forEach { (key, value) -> appendQueryParameter(key, value) }
        }.build().toString()
        return false
    }

    protected abstract fun putDefaultRequestParameters(parameters: MutableMap<String, String>)
    protected abstract fun putGeneralRequestParametersMap(parameters: MutableMap<String, String>, generalRequestParams: VASTRequestParameters)
    protected abstract fun putSDKRequestParameters(parameters: MutableMap<String, String>, key: String?)
    protected abstract fun getBaseUrl(): String
}

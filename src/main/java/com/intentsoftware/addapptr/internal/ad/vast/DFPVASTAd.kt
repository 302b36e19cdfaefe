/*
 * Builds the request for a VAST ad fetched from the doubleclick ad endpoint. load formats the ad
 * key and, when keyword targeting exists, flattens it into one query string held in keywords
 * before passing control to VASTAd.load. The overridden put methods each write into a shared
 * parameter map. Both putDefaultRequestParameters and putGeneralRequestParametersMap write output,
 * so whichever runs last decides it.
 */
package com.intentsoftware.addapptr.internal.ad.vast

import android.app.Activity
import android.text.TextUtils

import com.intentsoftware.addapptr.AdNetwork
import com.intentsoftware.addapptr.BannerSize
import com.intentsoftware.addapptr.NonIABConsent
import com.intentsoftware.addapptr.VASTRequestParameters
import com.intentsoftware.addapptr.ad.vast.DFPVASTRequestParameters
import com.intentsoftware.addapptr.internal.ConsentHelper
import com.intentsoftware.addapptr.internal.ad.VASTAd
import com.intentsoftware.addapptr.internal.ad.networkhelpers.DFPHelper
import com.intentsoftware.addapptr.internal.module.AdvertisingIdHelper
import com.intentsoftware.addapptr.internal.module.TargetingInformation

internal class DFPVASTAd : VASTAd() {

    /**
     * Keyword targeting as a query string (key=value1,value2&...), sent as "cust_params".
     */
    private var keywords: String? = null

    /**
     * Example: a map {color: [red, blue], size: [L]} gives color=red,blue&size=L. Values are
     * joined as they are, without encoding. The !! throws on a null map, so callers check
     * hasKeywordTargeting first, as load does.
     */
    private fun convertTargetingInformationToString(targetingInformation: TargetingInformation): String {
        val keywords = mutableListOf<String>()

        for ((key, value) in targetingInformation.keywordTargetingMap!!) {
            val arrayList = ArrayList(value)
            val valuesString = TextUtils.join(",", arrayList)
            keywords.add("$key=$valuesString")
        }
        return TextUtils.join("&", keywords)
    }

    override fun load(activity: Activity, adId: String, size: BannerSize): Boolean {
        val formattedAdId = DFPHelper.addChildAccountIdToKey(adId)

        val targetingInformation = this.targetingInformation
        // keywords is only assigned here, so without keyword targeting a value from an earlier
        // load on this instance is kept.
        if (targetingInformation != null && targetingInformation.hasKeywordTargeting()) {
            keywords = convertTargetingInformationToString(targetingInformation)
        }
        return super.load(activity, formattedAdId, size)
    }

    override fun putDefaultRequestParameters(parameters: MutableMap<String, String>) {
        val packageName = activity.applicationContext.packageName
        parameters["url"] = packageName
        parameters["unviewed_position_start"] = "1"
        parameters["sz"] = "400x300"
        parameters["tfcd"] = "1"
        parameters["output"] = "xml_vast2"
    }

    override fun putGeneralRequestParametersMap(parameters: MutableMap<String, String>, generalRequestParams: VASTRequestParameters) {
        // vpos is only added when the video type maps to a value. A VASTVersion of 3 turns output
        // into xml_vast3.
        DFPVASTRequestParameters.convertVideoTypeToParameterValue(generalRequestParams.videoType)?.let {
            parameters["vpos"] = it
        }

        generalRequestParams.VASTVersion?.let {
            parameters["output"] = "xml_vast$it"
        }
    }

    override fun putSDKRequestParameters(parameters: MutableMap<String, String>, key: String?) {
        // A null key makes requireNotNull throw IllegalArgumentException with this message.
        parameters["iu"] = requireNotNull(key) { "Error, the ad key is null!" }
        parameters["env"] = "vp"
        parameters["gdfp_req"] = "1"
        parameters["correlator"] = randomValue.toString()

        // If consent is required and withheld for DFP, the zero UUID replaces the advertising ID,
        // and npa and rdp are added below. A null ID leaves rdid out of the map.
        val advertisingId =
            if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.DFP) == NonIABConsent.WITHHELD) {
                AdvertisingIdHelper.getZeroUuid()
            } else {
                AdvertisingIdHelper.getAdvertisingIdString()
            }

        advertisingId?.let { parameters["rdid"] = it }
        parameters["is_lat"] = if (AdvertisingIdHelper.isLimitAdTrackingEnabled()) "1" else "0"
        parameters["idtype"] = "adid"
        if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.DFP) == NonIABConsent.WITHHELD) {
            parameters["npa"] = "1"
            parameters["rdp"] = "1"
        }
        keywords?.let {
            parameters["cust_params"] = it
        }
    }

    override fun getBaseUrl(): String {
        return "https://pubads.g.doubleclick.net/gampad/ads"
    }
}

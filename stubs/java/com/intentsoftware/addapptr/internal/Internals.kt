// Stand-in for core parts of the AATKit ad SDK (see com/intentsoftware/addapptr/AATKit.kt): consent
// state, network whitelist and the placement types the SDK parts in the tree read.
package com.intentsoftware.addapptr.internal

import com.intentsoftware.addapptr.AdNetwork
import com.intentsoftware.addapptr.AdType
import com.intentsoftware.addapptr.BannerPlacementSize
import com.intentsoftware.addapptr.NonIABConsent
import com.intentsoftware.addapptr.internal.config.AdConfig

object ConsentHelper {
    @JvmStatic var consentRequired = false
    @JvmStatic val consents = mutableMapOf<AdNetwork, NonIABConsent>()

    @JvmStatic fun isConsentRequired() = consentRequired

    /** A network without obtained consent counts as withheld. */
    @JvmStatic fun getConsentForNetwork(network: AdNetwork) = consents[network] ?: NonIABConsent.WITHHELD
}

object Version {
    const val FULL_NAME = "stand-in"
}

object AdController {
    /** Networks allowed to get keyword targeting; empty allows all. */
    @JvmStatic val networkWhitelistForTargeting = mutableSetOf<AdNetwork>()
}

abstract class PlacementImplementation(
    val reportingName: String,
    val adType: AdType,
    val acceptsGeneralRules: Boolean,
) {
    val configs = ArrayList<AdConfig>()

    fun addConfig(config: AdConfig) {
        configs.add(config)
    }
}

abstract class ClassicBannerPlacementAbstract(reportingName: String, val size: BannerPlacementSize, acceptsGeneralRules: Boolean) :
    PlacementImplementation(reportingName, AdType.BANNER, acceptsGeneralRules)

class InfeedBannerPlacementImplementation(
    reportingName: String,
    val size: BannerPlacementSize,
    acceptsGeneralRules: Boolean,
) : PlacementImplementation(reportingName, AdType.BANNER, acceptsGeneralRules) {
    val requestConfigHandler = RequestConfigHandler()

    class RequestConfigHandler {
        fun isConfigSupported(config: AdConfig, size: BannerPlacementSize) = size in config.supportedPlacementSizes
    }
}

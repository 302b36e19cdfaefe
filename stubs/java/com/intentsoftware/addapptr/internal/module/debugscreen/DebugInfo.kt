// Stand-in for the AATKit ad SDK's debug screen data (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.internal.module.debugscreen

import com.intentsoftware.addapptr.AdNetwork

/** What the debug ("shake") screen shows about the SDK state. */
class AATKitDebugInfo(
    val testBundleId: String? = null,
    val testId: Int? = null,
    val consentType: String? = null,
    val usedConsent: String? = null,
    val consentStringVersion: String? = null,
    val advertisingId: String? = null,
    val deviceType: String = "",
    val availableAdNetworks: List<AdNetwork> = emptyList(),
    val disabledAdNetworks: List<AdNetwork> = emptyList(),
    val removedAdNetworks: List<AdNetwork> = emptyList(),
    val unsupportedAdNetworks: List<AdNetwork> = emptyList(),
    val extraSDKs: List<String> = emptyList(),
    val placementDebugInfo: List<PlacementDebugInfo> = emptyList(),
)

object DebugScreenHelper {
    /** One line per cap; a zero cap is not set. */
    @JvmStatic
    fun describeFrequencyCapping(info: PlacementDebugInfo.FrequencyCappingDebugInfo) = listOf(
        "per session" to info.maxImpressionsPerSession,
        "per hour" to info.maxImpressionsPerHour,
        "per day" to info.maxImpressionsPerDay,
        "per week" to info.maxImpressionsPerWeek,
        "per month" to info.maxImpressionsPerMonth,
    ).filter { it.second > 0 }.joinToString("\n") { "max ${it.second} impressions ${it.first}" } +
        if (info.minTimeBetweenImpressions > 0) "\nmin ${info.minTimeBetweenImpressions} s between impressions" else ""
}

/*
 * Holds one ad placement's state as a snapshot for the debug screen. That state covers its type,
 * reload timing, loading status, frequency caps, history and the ads attached to its layout. Both
 * classes implement Serializable so a snapshot can be passed whole.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen

import com.intentsoftware.addapptr.internal.ad.Ad
import com.intentsoftware.addapptr.internal.module.PlacementHistoryInfo
import java.io.Serializable

/**
 * The three Long timing fields are shown by the dialog only when non-zero. Empty names and
 * nullable fields are skipped as well, so empty or null means "nothing to show".
 */
class PlacementDebugInfo(
    val placementName: String,
    val placementType: String,
    val activeFrequencyCapping: FrequencyCappingDebugInfo? = null,
    val bannerAutoReloadInterval: Long,
    val initialDelay: Long,
    val remainingTime: Long,
    val loadedAdsNetworkName: String,
    val isLoadingNewAd: Boolean,
    val isAdQualityActive: Boolean,
    val placementHistory: Array<PlacementHistoryInfo>? = null,
    val lastShownAdNetworkName: String? = null,
    val adsAttachedToLayout: List<Ad>? = null,
) : Serializable {

    /**
     * Copies the six cap limits from constructor parameters into read-only properties of the same
     * names.
     */
    class FrequencyCappingDebugInfo(maxImpressionsPerSession: Int, maxImpressionsPerHour: Int, maxImpressionsPerDay: Int, maxImpressionsPerWeek: Int, maxImpressionsPerMonth: Int, minTimeBetweenImpressions: Int) : Serializable {
        val maxImpressionsPerSession = maxImpressionsPerSession
        val maxImpressionsPerHour = maxImpressionsPerHour
        val maxImpressionsPerDay = maxImpressionsPerDay
        val maxImpressionsPerWeek = maxImpressionsPerWeek
        val maxImpressionsPerMonth = maxImpressionsPerMonth
        val minTimeBetweenImpressions = minTimeBetweenImpressions
    }
}

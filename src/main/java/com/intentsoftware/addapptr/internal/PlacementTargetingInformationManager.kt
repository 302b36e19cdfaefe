package com.intentsoftware.addapptr.internal

import com.intentsoftware.addapptr.AATKitUserTargeting
import com.intentsoftware.addapptr.AdNetwork
import com.intentsoftware.addapptr.internal.ad.Ad
import com.intentsoftware.addapptr.internal.module.GlobalTargetingInformation
import com.intentsoftware.addapptr.internal.module.TargetingInformation

/**
 * Combines placement-specific targeting information with the global targeting information.
 *
 * @param placementTargetingInformation A reference to the placement-specific targeting information.
 */
internal open class PlacementTargetingInformationManager(
    private val placementTargetingInformation: TargetingInformation?,
) {

    /**
     * Searches placement and global targeting for what defines the request at the time of the call.
     *
     * @param ad The Ad to fill with targeting information.
     * @param useGlobalTargeting Whether global targeting information should be combined with the specific one.
     * @return Combined results of Placement and global TargetingInformation values.
     */
    fun extractTargetingInfo(ad: Ad, useGlobalTargeting: Boolean): TargetingInformation? {
        val specificInformation = getSpecificTargetingInformation(ad.config.network)
        return if (useGlobalTargeting) {
            // An empty whitelist allows every network. A non-empty one without this network drops
            // all keywords, local and from the server.
            val keywordsWhiteListFail = AdController.networkWhitelistForTargeting.isNotEmpty() &&
                !AdController.networkWhitelistForTargeting.contains(ad.config.network)
            val localKeywords = if (keywordsWhiteListFail) {
                null
            } else {
                // Prefer targeting specific to this Placement over global keyword targeting.
                specificInformation?.keywordTargetingMap?.takeIf { it.isNotEmpty() }
                    ?: GlobalTargetingInformation.keywordTargetingMap?.takeIf { it.isNotEmpty() }
            }

            val globalKeywords = GlobalTargetingInformation.keywordTargetingFromServer

            // Keys found in both maps get local values first, then server values. For example,
            // local {a=[x]} and server {a=[y], b=[z]} give {a=[x, y], b=[z]}.
            val keywords = if (keywordsWhiteListFail || globalKeywords.isNullOrEmpty()) {
                localKeywords
            } else if (localKeywords.isNullOrEmpty()) {
                globalKeywords
            } else {
                // Combine both lists of keywords
                val keys = localKeywords.keys.union(globalKeywords.keys)
                keys.associateWith {
                    localKeywords[it].orEmpty() +
                        globalKeywords[it].orEmpty()
                }
            }
            // Each URL field and user targeting is taken whole from the placement if set, else
            // from global. They are never merged.
            @Suppress("DEPRECATION")
            val contentTargeting = specificInformation?.contentTargetingUrl
                ?: GlobalTargetingInformation.contentTargetingUrl
            val multiContentTargeting = specificInformation?.multiContentTargetingUrls
                ?: GlobalTargetingInformation.multiContentTargetingUrls
            val userTargeting: AATKitUserTargeting? = specificInformation?.userTargeting
                ?: GlobalTargetingInformation.userTargeting

            // User targeting alone is not enough. Without keywords or content URLs the result is
            // null.
            if (keywords.isNullOrEmpty() &&
                @Suppress("DEPRECATION") contentTargeting == null &&
                multiContentTargeting == null
            ) {
                null
            } else {
                TargetingInformation(
                    keywords, userTargeting, contentTargeting, multiContentTargeting,
                )
            }
        } else {
            // Without global targeting the placement info is returned as is, which may be null.
            specificInformation
        }
    }

    /**
     * The base version gives the same info for every network. Subclasses may override it per
     * network.
     */
    open fun getSpecificTargetingInformation(
        @Suppress("UNUSED_PARAMETER") network: AdNetwork,
    ): TargetingInformation? {
        return placementTargetingInformation
    }
}

/*
 * Attaches matching ad configs to a placement. filterAdConfigs walks the list and keeps only
 * configs whose size equals the placement's ad type. Banner configs then pass a size check that
 * depends on the placement class, while rewarded, fullscreen and native configs skip it.
 * matchPlacementWithConfig makes the final choice: a config with a non-empty placementName is
 * added only to the placement whose reportingName equals it. A config without one is added only if
 * the placement accepts general rules.
 */
package com.intentsoftware.addapptr.internal

import com.intentsoftware.addapptr.AdType
import com.intentsoftware.addapptr.internal.config.AdConfig
import com.intentsoftware.addapptr.internal.module.Logger

internal object PlacementGeneralConfigsHandler {

    /**
     * Infeed support is decided by the placement's own requestConfigHandler for its size, not by a
     * direct lookup in supportedPlacementSizes.
     */
    private fun filterInfeedBannerPlacement(adConfig: AdConfig, placement: InfeedBannerPlacementImplementation) {
        if (placement.requestConfigHandler.isConfigSupported(adConfig, placement.size)) {
            matchPlacementWithConfig(placement, adConfig)
        } else {
            if (Logger.isLoggable(2)) {
                Logger.log(2, Logger.formatMessage(this, "No matching sizes for config: $adConfig and placement: $placement"))
            }
        }
    }

    /**
     * Sticky banners need their exact size to be in the config's supportedPlacementSizes;
     * otherwise the config is dropped with a verbose log.
     */
    private fun filterStickyBannerPlacement(adConfig: AdConfig, placement: ClassicBannerPlacementAbstract) {
        if (adConfig.supportedPlacementSizes.contains(placement.size)) {
            matchPlacementWithConfig(placement, adConfig)
        } else {
            if (Logger.isLoggable(2)) {
                Logger.log(2, Logger.formatMessage(this, "No matching sizes for config: $adConfig and placement: $placement"))
            }
        }
    }

    /**
     * Banner placements of any other class get an error-level log, and the config is not added.
     */
    private fun filterWithBannerAdConfig(placement: PlacementImplementation, adConfig: AdConfig) {
        when (placement) {
            is ClassicBannerPlacementAbstract -> filterStickyBannerPlacement(adConfig, placement)
            is InfeedBannerPlacementImplementation -> filterInfeedBannerPlacement(adConfig, placement)
            else -> {
                if (Logger.isLoggable(6)) {
                    Logger.log(6, Logger.formatMessage(this, "Invalid placement type $placement"))
                }
            }
        }
    }

    private fun matchPlacementWithConfig(placement: PlacementImplementation, adConfig: AdConfig) {
        // A null placementName and an empty one both count as general.
        val placementNameSpecific = adConfig.placementName?.isNotEmpty() == true
        when {
            // An adGapConfig with a non-empty placementName is specific to that placement only.
            placementNameSpecific && adConfig.placementName == placement.reportingName -> {
                if (Logger.isLoggable(2)) {
                    Logger.log(2, Logger.formatMessage(this, "Add config: $adConfig - placement: $placement"))
                }
                placement.addConfig(adConfig)
            }

            // An adGapConfig with a empty placementName is the general config for all placements.
            !placementNameSpecific && placement.acceptsGeneralRules -> {
                if (Logger.isLoggable(2)) {
                    Logger.log(
                        2,
                        Logger.formatMessage(this, "(acceptsGeneralRules) Add config: $adConfig - placement: $placement"),
                    )
                }
                placement.addConfig(adConfig)
            }

            else -> if (!placementNameSpecific && Logger.isLoggable(2)) {
                Logger.log(2, Logger.formatMessage(this, "Ignoring config: $adConfig for placement: $placement"))
            }
        }
    }

    fun filterAdConfigs(placement: PlacementImplementation, config: ArrayList<AdConfig>) {
        config.forEach {
            // Configs whose size differs from the placement's adType are skipped without logging,
            // as are matching ad types outside the four listed.
            if (placement.adType == it.size) {
                when (placement.adType) {
                    AdType.BANNER -> filterWithBannerAdConfig(placement, it)
                    AdType.REWARDED, AdType.FULLSCREEN, AdType.NATIVE -> matchPlacementWithConfig(placement, it)
                    else -> Unit
                }
            }
        }
    }
}

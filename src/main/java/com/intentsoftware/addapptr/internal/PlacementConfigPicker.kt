package com.intentsoftware.addapptr.internal

import com.intentsoftware.addapptr.internal.config.PlacementConfig
import com.intentsoftware.addapptr.internal.module.Logger

/**
 * Selects config based on it's probability - `share` property.
 * If we have configs with a probability of: 10%, 30%, 50%, 10% that means 1st config
 * should be selected (on avg) 10 in 100 requests, 2nd config - 30 in 100 requests etc.
 */
internal object PlacementConfigPicker {
    /**
     * Returns null for a null or empty list. Otherwise each config wins with chance share /
     * totalShare.
     */
    fun selectPlacementConfig(
        configs: List<PlacementConfig>?,
        placementName: String,
    ): PlacementConfig? {
        if (configs.isNullOrEmpty()) {
            return null
        }
        // A single config is returned whatever its share, even zero.
        if (configs.size == 1) {
            return configs.first()
        }

        val totalShare = configs.sumOf { it.share }

        // With a total of zero or less, shares cannot weight the pick, so every config is equally
        // likely.
        if (totalShare <= 0) {
            if (Logger.isLoggable(6)) {
                Logger.log(
                    6,
                    Logger.formatMessage(
                        this,
                        "Total share is zero, will ignore share values and select a random config for placement:" +
                            "$placementName.",
                    ),
                )
            }
            return configs.random()
        }

        // selection / rollOfDice equals selection * totalShare, in [0, totalShare). With shares
        // 10, 30, 50, 10 and selection 0.35 the roll is 35; the running sums are 10, 40, so the
        // second config is picked.
        val selection = Math.random() // this value is between 0-1
        val rollOfDice = 1F / totalShare
        var probability = 0.0

        return configs.firstOrNull {
            probability += it.share
            selection / rollOfDice <= probability
        }.also {
            // Null only when no running sum reached the roll. The failure is logged and null is
            // returned.
            if (it == null && Logger.isLoggable(6)) {
                Logger.log(
                    6,
                    Logger.formatMessage(this, "Failed to select config from list: $configs for placement:$placementName"),
                )
            }
        }
    }
}

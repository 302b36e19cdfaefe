package com.ixlevia.photostudio.utils.config

/**
 * Data class representing the state of a feature
 */
data class FeatureState(
    val isEnabled: Boolean = false,
    val key: String = "",
    val credits: Int = -1,
    val provider: String = "",
    val rewarded: Int = 0,
    val async: Int = 0,
    val isFree: Boolean = false,
    val adInterval: Int = 0
) {
    /**
     * DISABLED equals the all-defaults instance. ENABLED differs from it only in isEnabled.
     */
    companion object {
        /**
         * Default state for disabled features
         */
        @JvmField
        val DISABLED = FeatureState()

        /**
         * Default state for enabled features with no additional configuration
         */
        @JvmField
        val ENABLED = FeatureState(isEnabled = true)
    }
}

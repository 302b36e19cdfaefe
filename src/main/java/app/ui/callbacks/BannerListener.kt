package app.ui.callbacks

import posters.config.BannerConfig

/**
 * Banner listener.
 */
fun interface BannerListener {
    /**
     * Handles updates when a banner is loaded.
     *
     * @param banner The loaded banner.
     */
    fun onBannerLoaded(banner: BannerConfig)
}

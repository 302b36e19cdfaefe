/*
 * Gates UXCam recording behind a remote feature flag. start parses the API key from the packs
 * remote config and starts UXCam at most once per process. allowShortBreak passes the short-break
 * setting to UXCam only when the value changes.
 */
package app.analytics

import com.ixlevia.photostudio.utils.config.ApiKeyParser
import com.ixlevia.photostudio.utils.config.FeatureState
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.uxcam.UXCam
import com.uxcam.datamodel.UXConfig
import app.context.StudioLib
import logging.Logger

object UxCamManager {
    /**
     * Set only after the key parses, so a failed parse lets a later start call try again.
     */
    private var started = false
    private var allowed = false

    /**
     * Read again on every access, so each call sees the current remote config. The cast throws if
     * the config is not an AppRemoteConfig.
     */
    private val config: FeatureState
        get() = (StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig).uxcamState

    private val isEnabled: Boolean
        get() = config.isEnabled

    fun allowShortBreak(allow: Boolean) {
        if (isEnabled && allowed != allow) {
            Logger.log("UXCam allowShortBreakForAnotherApp: $allow")
            allowed = allow
            UXCam.allowShortBreakForAnotherApp(allow)
        }
    }

    fun start() {
        if (isEnabled && !started) {
            val key = ApiKeyParser.parseApiKey(config.key)

            if (key != null) {
                started = true

                val configuration =
                    UXConfig
                        .Builder(key)
                        .build()

                UXCam.startWithConfiguration(configuration)

                Logger.log("UXCam started")
            }
        }
    }
}

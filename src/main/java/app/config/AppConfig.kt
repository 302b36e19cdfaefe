package app.config

import app.context.StudioLib

/**
 * The build values an add-on card shows in its title: debug builds show the build number while a
 * pack downloads.
 */
object AppConfig {
    @JvmStatic
    fun isEnabled(): Boolean = StudioLib.isDebugMode()

    @JvmStatic
    fun getVersionCode(): String = StudioLib.getBuildNumber()
}

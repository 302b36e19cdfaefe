package app.context

/**
 * The build settings the app hands to StudioLib (StudioLib.getBuildConfig()). The fields callers
 * read under their other names follow from the constructor: debug builds are debugMode, logging is
 * enabled, the flavour is the project name. This build is not the premium, pro, business, amazon or
 * restricted flavour, so those flags are off.
 */
class StudioConfig(
    debugMode: Boolean,
    enabled: Boolean,
    val rxLoggingEnabled: Boolean,
    val logLifecycleEvents: Boolean,
    val logClickEvents: Boolean,
    val logOverlayEvents: Boolean,
    val logPermissionRequests: Boolean,
    val logAppLifecycleEvents: Boolean,
    val logBuildVersionCodeEvent: Boolean,
    val logConfigGetEvents: Boolean,
    val logConfigSetEvents: Boolean,
    val logConfigEvents: Boolean,
    val logDialogEvents: Boolean,
    projectPackageName: String,
) {
    @JvmField val debug = debugMode
    @JvmField val isDebug = debugMode
    @JvmField val isRelease = !debugMode
    @JvmField val isProduction = !debugMode
    @JvmField val logging = enabled
    @JvmField val isLoggingEnabled = enabled
    @JvmField val fileLoggingEnabled = enabled
    @JvmField val flavor = projectPackageName

    @JvmField val premium = false
    @JvmField val isPro = false
    @JvmField val amazonBuild = false
    @JvmField val isRestricted = false
    @JvmField val isLimited = false
    @JvmField val isCustomized = false
    @JvmField val exportedPresetsEnabled = false
    @JvmField val featureF = false
    @JvmField val featureG = false
    @JvmField val BUSINESS = false
    @JvmField val USE_SIMPLE_BILLING = false
}

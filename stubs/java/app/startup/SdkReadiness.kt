// Stand-in for the RTB ad SDK's readiness state (see app/core/SdkCore.kt).
package app.startup

object SdkReadiness {
    @JvmStatic var initialized = false
    @JvmStatic val pendingCallbacks = ArrayList<() -> Unit>()
}

// Stand-in for the RTB ad SDK's runtime info (see app/core/SdkCore.kt).
package info

import android.os.Build

object SdkInfo {
    class SdkProvider(val sdkName: String)
    class AdConfig(val adUnit: String?)

    @JvmStatic val sdkProvider = SdkProvider("Gravite")
    @JvmStatic var limitAdTracking: Boolean? = null
    @JvmStatic var adConfig = AdConfig(null)

    @JvmStatic fun osVersion(): String? = Build.VERSION.RELEASE
}

// Stand-in for the RTB ad SDK's device data (see app/core/SdkCore.kt).
package device

import android.location.Location
import java.util.UUID

object DeviceMeta {
    private val installId = UUID.randomUUID().toString()

    @JvmStatic fun deviceId() = installId
    @JvmStatic fun connectionType() = "unknown"
}

object LocationProvider {
    /** No location permission is asked for, so there is no location. */
    @JvmStatic fun location(): Location? = null
}

object SdkMeta {
    @JvmStatic val version: String? get() = app.ads.SdkSettings.version
    @JvmStatic val adapterName: String? = null
}

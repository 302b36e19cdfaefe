// Stand-in for the RTB ad SDK's fullscreen ad listeners (see app/core/SdkCore.kt).
package fullscreen

import com.rtb.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import mraid.webview.MRAIDConfig
import mraid.webview.MRAIDListener

/** A view that cannot show its ad closes the fullscreen ad. */
class FullscreenViewListener(private val activity: RTBFullscreenActivity) : MRAIDListener {
    override fun onViewError() {
        activity.closeFullscreen()
    }
}

class FullscreenEventListener(val activity: RTBFullscreenActivity) : MRAIDConfig

// Stand-in for the VIS.X ad SDK's registry of containers handed to its modal screens (see
// com/yoc/visx/sdk/adview/container/VisxAdViewContainer.kt).
package mirevel

import android.content.Context
import com.yoc.visx.sdk.adview.container.VisxAdViewContainer

object AdSdkController {
    @JvmField val adViewContainers = HashMap<String, VisxAdViewContainer>()
    @JvmField val modalContainers = HashMap<String, VisxAdViewContainer>()
    @JvmField val contexts = HashMap<String, Context>()
}

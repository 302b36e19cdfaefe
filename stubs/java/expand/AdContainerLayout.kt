// Stand-in for the VIS.X ad SDK's layout that hosts an ad container before it expands (see
// com/yoc/visx/sdk/adview/container/VisxAdViewContainer.kt).
package expand

import android.content.Context
import android.widget.FrameLayout
import com.yoc.visx.sdk.adview.container.VisxAdViewContainer

open class AdContainerLayout(context: Context) : FrameLayout(context) {
    /** Takes the container back after the expanded modal closed. */
    fun restoreContainer(container: VisxAdViewContainer) {
        addView(container)
    }
}

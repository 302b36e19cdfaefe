// Stand-in for the VIS.X ad SDK's back-press policy of its landing page modal (see
// com/zendelia/visx/sdk/adview/container/VisxAdViewContainer.kt).
package app.text2

import com.zendelia.visx.sdk.adview.modal.VisxLandingPageModal

abstract class ModalBackPolicy(modal: VisxLandingPageModal) {
    abstract fun isBackBlocked(): Boolean
}

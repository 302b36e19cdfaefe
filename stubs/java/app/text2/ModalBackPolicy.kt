// Stand-in for the VIS.X ad SDK's back-press policy of its landing page modal (see
// com/yoc/visx/sdk/adview/container/VisxAdViewContainer.kt).
package app.text2

import com.yoc.visx.sdk.adview.modal.VisxLandingPageModal

abstract class ModalBackPolicy(modal: VisxLandingPageModal) {
    abstract fun isBackBlocked(): Boolean
}

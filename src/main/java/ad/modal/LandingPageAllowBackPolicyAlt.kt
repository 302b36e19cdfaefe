/*
 * Reports back presses as blocked for the landing page modal by returning true.
 */
package ad.modal

import app.text2.ModalBackPolicy
import com.yoc.visx.sdk.adview.modal.VisxLandingPageModal

internal class LandingPageAllowBackPolicyAlt(modal: VisxLandingPageModal) : ModalBackPolicy(modal) {
    override fun isBackBlocked() = true
}

/*
 * Reports back presses as not blocked for the landing page modal by returning false.
 */
package ad.modal

import app.text2.ModalBackPolicy
import com.yoc.visx.sdk.adview.modal.VisxLandingPageModal

internal class LandingPageBlockBackPolicyAlt(private val modal: VisxLandingPageModal) : ModalBackPolicy(modal) {
    override fun isBackBlocked() = false
}

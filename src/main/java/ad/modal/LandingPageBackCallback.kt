package ad.modal

import androidx.activity.OnBackPressedCallback
import com.yoc.visx.sdk.adview.modal.VisxLandingPageModal

/**
 * Clears the children of rootLayout before finishing the landing page modal.
 */
internal class LandingPageBackCallback(
    private val modal: VisxLandingPageModal
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        modal.rootLayout?.removeAllViews()
        modal.finish()
    }
}

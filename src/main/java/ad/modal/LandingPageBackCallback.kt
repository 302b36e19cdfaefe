package ad.modal

import androidx.activity.OnBackPressedCallback
import com.zendelia.visx.sdk.adview.modal.VisxLandingPageModal

/**
 * Clears the children of f before finishing the landing page modal.
 */
internal class LandingPageBackCallback(
    private val modal: VisxLandingPageModal
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        modal.f?.removeAllViews()
        modal.finish()
    }
}

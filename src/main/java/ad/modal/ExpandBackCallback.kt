package ad.modal

import androidx.activity.OnBackPressedCallback
import com.yoc.visx.sdk.adview.modal.VisxExpandAdModalActivity

/**
 * Back presses in the expand modal call closeModal on the activity. The callback is enabled from
 * construction.
 */
internal class ExpandBackCallback(private val activity: VisxExpandAdModalActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.closeModal()
    }
}

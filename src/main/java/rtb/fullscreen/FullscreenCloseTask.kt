package rtb.fullscreen

import android.view.View
import com.rtb.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import java.util.TimerTask

/**
 * Timer task to show the close button on fullscreen ads.
 */
class FullscreenCloseTask(val activity: RTBFullscreenActivity) : TimerTask() {

    override fun run() {
        // TimerTask runs on a timer thread, while the button's visibility must be changed on the
        // UI thread.
        activity.runOnUiThread { showCloseButton(activity) }
    }

    companion object {
        /**
         * Show the close button if needed.
         * @param activity the fullscreen activity.
         */
        @JvmStatic
        fun showCloseButton(activity: RTBFullscreenActivity) {
            // Shown when the ad does not use its own close control, or when it is forced.
            if (activity.adView?.useCustomClose == false || activity.forceNativeCloseButton) {
                // When adView is null, the button shows only if forceNativeCloseButton is set; a null button is skipped.
                activity.closeButton?.also { closeButton ->
                    closeButton.visibility = View.VISIBLE
                }
            }
        }
    }
}

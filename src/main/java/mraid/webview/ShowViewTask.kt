/*
 * Timer task that posts to the view's handler to show the close image button. It does nothing if
 * no button exists.
 */
package mraid.webview

import android.view.View
import java.util.TimerTask

class ShowViewTask(val mraidView: MraidView) : TimerTask() {
    override fun run() {
        mraidView.handler.post { showDelayedView(mraidView) }
    }

    companion object {
        private fun showDelayedView(mraidView: MraidView) {
            val imageButton = mraidView.closeImageButton ?: return
            imageButton.setVisibility(View.VISIBLE)
        }
    }
}

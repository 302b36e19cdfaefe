/*
 * Gesture listener that marks every scroll as consumed by returning true from onScroll.
 */
package mraid.webview

import android.view.GestureDetector
import android.view.MotionEvent

class ScrollConsumer : GestureDetector.SimpleOnGestureListener() {
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }
}

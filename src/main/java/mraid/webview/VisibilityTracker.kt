package mraid.webview

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import com.rtb.sdk.callbacks.CloseDelayCallback

class VisibilityTracker(private val visibilityListener: CloseDelayCallback, private var view: MraidView) {
    private var lastPercent = 0
    private val handler: Handler

    private val pollTask = Runnable {poll(this) }

    init {
        // Polls on the creating thread's looper, or the main looper if that thread has none.
        handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        handler.postDelayed(pollTask, 250)
        // Polling pauses while the view is detached and starts again when it is attached.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                handler.removeCallbacks(pollTask)
                handler.postDelayed(pollTask, 250)
            }

            override fun onViewDetachedFromWindow(v: View) {
                handler.removeCallbacks(pollTask)
            }
        })
    }

    private fun visibilityPercent(): Int {
        val trackedView: View? = view
        val rect = Rect()
        return if (trackedView == null || trackedView.visibility != View.VISIBLE) {
            0 // GONE, INVISIBLE or null view
        } else {
            if (!trackedView.getGlobalVisibleRect(rect)) {
                0 // view is not visible at all
            } else {
                // Both values are areas (height times width), kept as Long so large views cannot
                // overflow Int.
                val visibleArea: Long = rect.height().toLong() * rect.width()
                val totalArea: Long = trackedView.height.toLong() * trackedView.width
                // A 500x400 visible part of a 500x800 view gives 50; zero area gives 0.
                if (totalArea <= 0) 0 else (100 * visibleArea / totalArea).toInt() // how many percent of the view are visible
            }
        }
    }

    companion object {
        // Reports the visible percentage when it changes and polls again every 250 ms while the view is attached
        private fun poll(visibilityTracker: VisibilityTracker) {
            val percent = visibilityTracker.visibilityPercent()
            // The listener fires only on a change, and lastPercent starts at 0, so a hidden view
            // reports nothing at first.
            if (visibilityTracker.lastPercent != percent) {
                visibilityTracker.lastPercent = percent
                visibilityTracker.visibilityListener.invoke(percent)
            }
            if (visibilityTracker.view.isAttachedToWindow) {
                visibilityTracker.handler.postDelayed(visibilityTracker.pollTask, 250)
            }
        }
    }
}

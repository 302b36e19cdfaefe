/*
 * Converts dp to pixels by scaling with densityDpi divided by 160. For example, at 480 dpi, 40 dp
 * becomes 120 px.
 */
package mraid.webview

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

abstract class DisplayUtils {
    companion object {
        const val INITIAL_VALUE = 0
        fun dpToPx(dp: Float, context: Context): Float {
            return dp * (context.resources.displayMetrics.densityDpi.toFloat() / 160f)
        }

        private val viewId = AtomicInteger(1)
    }
}

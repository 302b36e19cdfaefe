// Stand-in for the RTB ad SDK's screen size helper (see app/core/SdkCore.kt).
package display

import android.content.Context
import android.graphics.Point

object ScreenSizeUtils {
    @JvmStatic
    fun getScreenSize(context: Context): Point {
        val metrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }
}

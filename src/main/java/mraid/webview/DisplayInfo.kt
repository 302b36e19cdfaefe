/*
 * Reads the screen size in pixels and the display density from the application context when
 * constructed, keeping them only as local values.
 */
package mraid.webview

import android.content.Context
import android.graphics.Point
import display.ScreenSizeUtils

class DisplayInfo(context: Context) {
    init {
        val applicationContext = context.applicationContext
        val point: Point = ScreenSizeUtils.getScreenSize(applicationContext)
        val screenSizeX = point.x.toString()
        val screenSizeY = point.y.toString()
        val density = applicationContext.resources.displayMetrics.density
    }
}

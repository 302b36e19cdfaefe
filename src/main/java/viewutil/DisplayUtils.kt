package viewutil

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

/**
 * Extension function for [Context] to retrieve the screen dimensions in pixels.
 *
 * On API 30+ the display is taken from [android.content.Context.getDisplay],
 * before that from [android.view.WindowManager.getDefaultDisplay].
 *
 * ### Example Usage:
 * ```kotlin
 * val (screenWidth, screenHeight) = context.getScreenSize()
 * ```
 *
 * @return A [Pair] of Integers where the first value is the screen width
 * and the second value is the screen height in pixels.
 */
fun Context.getScreenSize(): Pair<Int, Int> {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // API 30 and later use the display bound to this context, none for a context without one (the
    // application's), whose getDisplay throws. Earlier versions fall back to the window manager's
    // default display.
    val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try { this.display } catch (e: UnsupportedOperationException) { null }
    } else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay
    }

    val displayMetrics = DisplayMetrics()
    // With no display the metrics keep their zero defaults, so the result is (0, 0).
    display?.getMetrics(displayMetrics)

    return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
}

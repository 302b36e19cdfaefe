/*
 * Derives a two-part shift offset from a width and height. Both default to the display size, which
 * is read once and lazily from the app context on first use. Each dimension is divided by 20 and
 * then scaled by a multiplier. A result below 2, or NaN, is replaced by the screen's own scaled
 * value, floored at 2.
 */
package app.edit.shift

import app.context.StudioLib
import com.ixlevia.posters.utils.shift.ShiftOffset
import kotlin.math.max

object ScreenScale {
  data class Size(val width: Int, val height: Int, val multiplier: Float)

  private val screenSize: Size by lazy { createScreenSize() }

  val defaultMultiplier: Float
    get() = screenSize.multiplier

  private fun createScreenSize(): Size {
    val resources = StudioLib.getAppContext().resources
    val dm = resources.displayMetrics
    val width = dm.widthPixels
    val height = dm.heightPixels
    // With a density of 2.0, this gives a multiplier of 0.0125.
    val multiplier = dm.density / 160
    return Size(width, height, multiplier)
  }

  private fun scaleDimension(dimension: Int, multiplier: Float, divider: Float = 20f): Float {
    return dimension / divider * multiplier
  }

  @JvmStatic
  fun sizeFor(
    width: Int = screenSize.width,
    height: Int = screenSize.height,
    multiplier: Float = defaultMultiplier
  ): ShiftOffset {
    // Too small (or not a number): fall back to the value derived from the screen size
    var scaledWidth = scaleDimension(width, multiplier)
    // For example, 1080 / 20 * 0.0125 = 0.675 is below 2, so the screen-derived value floored at 2
    // is used.
    if (!(scaledWidth >= 2f)) {
      scaledWidth = max(2f, scaleDimension(screenSize.width, screenSize.multiplier))
    }
    var scaledHeight = scaleDimension(height, multiplier)
    if (!(scaledHeight >= 2f)) {
      scaledHeight = max(2f, scaleDimension(screenSize.height, screenSize.multiplier))
    }
    return ShiftOffset(scaledWidth, scaledHeight)
  }
}

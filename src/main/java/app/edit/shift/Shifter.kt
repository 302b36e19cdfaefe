/*
 * Declares shifting in a direction by a multiplier, with or without a firstTime flag.
 */
package app.edit.shift

import com.ixlevia.posters.utils.shift.ShiftDirection

interface Shifter {
  fun shift(direction: ShiftDirection, currentMultiplier: Float, firstTime: Boolean)

  fun shift(direction: ShiftDirection, currentMultiplier: Float)
}

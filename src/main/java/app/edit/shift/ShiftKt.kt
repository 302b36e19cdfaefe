/*
 * Adds shiftOnce, which calls the three-argument shift with firstTime set to true.
 */
package app.edit.shift

import com.ixlevia.posters.utils.shift.ShiftDirection

fun Shifter.clearShift() {

}

fun Shifter.shiftOnce(direction: ShiftDirection, currentMultiplier: Float) {
  shift(direction, currentMultiplier, true)
}

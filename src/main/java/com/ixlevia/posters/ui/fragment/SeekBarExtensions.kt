package com.ixlevia.posters.ui.fragment

import android.widget.SeekBar

// SeekBar progress starts at 0, these shift it by a minimum value
fun SeekBar.getShiftedProgress(minValue: Int) = progress + minValue

/**
 * Inverse of getShiftedProgress, e.g. value 5 with minValue -10 sets raw progress 15.
 */
fun SeekBar.setShiftedProgress(progress: Int, minValue: Int) {
    this.progress = progress - minValue
}

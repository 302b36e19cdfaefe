/*
 * Recolors a progress bar's indeterminate drawable. mutate keeps the change off drawable state
 * shared with other views, and SRC_IN keeps the drawable's shape. Nothing happens without a
 * drawable.
 */
package com.ixlevia.posters.ui.view

import android.graphics.PorterDuff
import android.widget.ProgressBar

class TintRunnable(private val bar: ProgressBar, private val color: Int) : Runnable {
    override fun run() {
        bar.indeterminateDrawable?.let {
            val drawable = it.mutate()
            drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            bar.indeterminateDrawable = drawable
        }
    }
}

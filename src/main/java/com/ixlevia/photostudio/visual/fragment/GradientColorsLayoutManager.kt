package com.ixlevia.photostudio.visual.fragment

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Vertical linear layout manager whose scrolling can be switched off with `scrollEnabled`.
 */
class GradientColorsLayoutManager(
    context: Context?
) : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
    var scrollEnabled = true

    /**
     * Returns false whenever scrollEnabled is off. Otherwise the base class decides.
     */
    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }
}

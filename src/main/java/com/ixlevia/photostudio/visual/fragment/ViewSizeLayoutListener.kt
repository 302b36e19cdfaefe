/*
 * Measures the anchor's visible children once after a layout pass and reports their total size to
 * the fragment's size callback.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import app.context.StudioLib

class ViewSizeLayoutListener(
    private val anchor: View,
    private val fragment: ColorOptionsFragment
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing itself first makes this a one-shot listener.
        view.removeOnLayoutChangeListener(this)
        // Sums widths in landscape, heights otherwise.
        val size = (anchor as ViewGroup).children
            .filter { it.visibility == View.VISIBLE }
            .sumOf { if (StudioLib.isLandscape()) it.measuredWidth else it.measuredHeight }
        // Only one axis is non-zero; portrait adds the bottom bar, e.g. children of 120 and 80
        // plus a 56 bar give 256.
        fragment.onViewSizeChangedCallback?.onSizeChanged(
            if (StudioLib.isLandscape()) size else 0,
            if (StudioLib.isLandscape()) 0 else size + (fragment.bottomBar?.height ?: 0)
        )
    }
}

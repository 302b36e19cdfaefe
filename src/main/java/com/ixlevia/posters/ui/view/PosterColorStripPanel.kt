/*
 * Rebuilds the bottom bar of a palette controller so it holds only a color scrollbar and an apply
 * button.
 */
package com.ixlevia.posters.ui.view

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.listeners.ColorActionHandler
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.posters.R

class PosterColorStripPanel(
    activity: Activity,
    params: ViewGroup.LayoutParams,
    colorActionListener: ColorActionHandler,
    allParent: RelativeLayout,
    topColors: IntArray
) : PaletteController(
    activity, params, colorActionListener, allParent, topColors,
    false, false
) {
    override fun setupBottomBar(bottomBar: BottomBar?, colorStrip: Int) {
        // Falls back to the activity's bottom bar; if none is found, nothing is set up.
        val bar = bottomBar ?: activity.findViewById<BottomBar>(R.id.bottom_bar) ?: return
        bar.removeAllViews()
        scrollbar = bar.addPaletteScrollbar()
        // The scrollbar starts with the given color selected.
        scrollbar.setSelectedColor(colorStrip)
        // This panel receives the scrollbar's events.
        scrollbar.setListener(this)
        bar.addApplyButton()
    }
}

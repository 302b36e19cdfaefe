package com.ixlevia.posters.ui.fragment

import android.view.View

/** Pushes the fragment's layout params into the color picker and clears its selection. */
internal fun FillFragment.moduleApplyColorPickerLayout() {
    // Does nothing until the color picker exists.
    val picker = colorPickerComponent ?: return
    picker.updateLayoutParams(layoutParams)
    picker.clearSelection()
}

/** Applies the color picker layout after [view]'s next layout change. */
internal fun FillFragment.moduleApplyAfterLayout(view: View) {
    // The picker gets the layout params only after the view has been laid out.
    onLayoutChange(view) { moduleApplyColorPickerLayout() }
}

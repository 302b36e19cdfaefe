/*
 * Restores the style editor once the fragment back stack returns to the depth given at
 * construction: it detaches itself, redraws the page, refreshes the selected layer and its text
 * settings, closes the FAB and re-enables interaction.
 */
package com.ixlevia.posters.ui.view

import androidx.fragment.app.FragmentManager
import com.ixlevia.posters.ui.layer.StyleTextLayer

class BackStackChangeListener(
    private val manager: FragmentManager,
    private val entryCount: Int,
    private val controller: StyleController
) : FragmentManager.OnBackStackChangedListener {
    override fun onBackStackChanged() {
        // Changes to any other depth are ignored.
        if (manager.backStackEntryCount == entryCount) {
            manager.removeOnBackStackChangedListener(this)
            controller.pageLayout.redraw()
            controller.pageLayout.selected?.let {
                it.layerState.refresh()
                if (it is StyleTextLayer) {
                    controller.updateTextSettings(it.component.fontId, it.component.textColor)
                }
            }
            controller.fabListener?.onFabClosed()
            controller.setInteractive(true)
        }
    }
}

/*
 * Stateless, single-instance callback that hides the GridPainter grid when invoked.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.visual.components.GridPainter

internal object ResetGridPainterAction : () -> Unit {
    override fun invoke() {
        resetGridPainter()
    }

    private fun resetGridPainter() {
        GridPainter.hideGrid()
    }
}

/*
 * Reapplies a saved history item to a file layer, then tells any registered listener that layer is
 * selected.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.utils.LayerState

fun StylePageLayout.restoreStyleFile(layer: StyleLayer<StyleFile, *>, state: LayerState) {
    layer.applyHistory(state.historyItem)
    layerChangeListener?.onLayerSelected(layer)
}

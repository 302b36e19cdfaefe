/*
 * Restores a background layer from a saved state's history item, then reports it as selected.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.utils.LayerState

fun StylePageLayout.restoreStyleBackground(layer: BackgroundLayer, state: LayerState) {
    layer.applyHistory(state.historyItem)
    layerChangeListener?.onLayerSelected(layer)
}

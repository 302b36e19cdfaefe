/*
 * Has the controller's layout create a layer from the item's style item, applies the item's
 * history to it, and returns it, or null when no layer is created.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.ui.layer.StyleLayer

internal suspend fun addPhotoLayerWithProgressLayer(controller: StyleController, item: BaseStyleHistoryItem): StyleLayer<*, *>? {
    val layout = controller.styleLayout
    val styleLayer = layout.createLayer(item.styleItem)
    styleLayer?.applyHistory(item)

    return styleLayer
}

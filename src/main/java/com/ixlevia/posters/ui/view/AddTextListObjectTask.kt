package com.ixlevia.posters.ui.view

import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.utils.DominantColorExtractor
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType

internal suspend fun addTextListObjectTask(
    controller: StyleController,
    list: List<TextColumn>,
    type: TextListType
) {
    // A video background comes first, and its frame's dominant color becomes the default.
    // Otherwise only simple or known styles recalculate it.
    val videoLayer = controller.pageLayout().layers.filterIsInstance<BackgroundLayer>().firstOrNull { it.isVideo }
    if (videoLayer != null) {
        val bitmap = videoLayer.currentBitmap()
        if (bitmap != null) {
            controller.setDefaultColor(DominantColorExtractor.getDominantColor(bitmap))
        }
    } else if (controller.isSimpleStyle()
        || AppConstants.hasStyle(controller.styleId)
        || App.getSettings().getCategory("simple_style")?.hasId(controller.styleId) == true
    ) {
        controller.setDefaultColor(controller.calculateDefaultColor())
    }

    // Here the default color is passed as is: it is neither resolved against a style pack nor is
    // black replaced.
    val textLayer = controller.pageLayout().addTextListLayer(
        controller.viewPager().currentItem,
        controller.defaultColor(),
        list,
        type
    )

    val removeHistoryItem = textLayer.createHistoryItem("REMOVE")
    removeHistoryItem.selected = true
    controller.beginHistory(removeHistoryItem)

    val addHistoryItem = textLayer.createHistoryItem("ADD")
    addHistoryItem.selected = true
    controller.commitHistory(addHistoryItem)

    // Called only after the REMOVE/ADD history pair is recorded.
    controller.onLayerAdded(textLayer)
}

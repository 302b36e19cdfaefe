/*
 * Adds a text list layer to the current page in a colour contrasting with the page colour, records
 * it as a REMOVE and ADD history pair, and then clears the selection. The page colour is refreshed
 * as in addShape: from a video background's dominant preview colour, or from the style's main
 * background colour for empty, business or "simple_style" styles.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.utils.ColorUtils
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.DominantColorExtractor
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType

internal suspend fun addTextListObjectTask(
    controller: StyleController,
    list: List<TextColumn>,
    type: TextListType
) {
    val videoLayer = controller.styleLayout.layers.filterIsInstance<BackgroundLayer>().firstOrNull { it.isVideo }
    // With a video background whose preview bitmap is null, the stored colour is kept and the
    // empty-style branch is skipped.
    if (videoLayer != null) {
        val bitmap = videoLayer.getPreviewBitmap()
        if (bitmap != null) {
            controller.currentPageIndex = DominantColorExtractor.getDominantColor(bitmap)
        }
    } else if (controller.isEmptyStyle
        || PosterPackManager.isBizStyleId(controller.styleId)
        || App.getSettings().getCategory("simple_style")?.hasId(controller.styleId) == true
    ) {
        controller.currentPageIndex = controller.retrieveEmptyStyleBgMainColor()
    }

    // The rows take the colour that stands out from the default (the page's) colour, unless the
    // style pack recommends one (TextListLayer.createText); black is not replaced.
    val textLayer = controller.styleLayout.addTextListLayer(
        controller.viewPager.currentItem,
        ColorUtils.getContrastColor(controller.currentPageIndex),
        list,
        type
    )

    // Both items are marked selected; REMOVE goes through pushHistoryItem before ADD goes through
    // pushSyncHistoryItem.
    val removeHistoryItem = textLayer.createHistoryItem("REMOVE")
    removeHistoryItem.isSelected = true
    controller.pushHistoryItem(removeHistoryItem)

    val addHistoryItem = textLayer.createHistoryItem("ADD")
    addHistoryItem.isSelected = true
    controller.pushSyncHistoryItem(addHistoryItem)

    // Unlike addShape, this leaves no layer selected once the history is pushed.
    controller.selectLayer(null)
}

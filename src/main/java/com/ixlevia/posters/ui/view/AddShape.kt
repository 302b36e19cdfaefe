/*
 * Adds a shape layer to the current page in a colour that contrasts with the page colour, then
 * records the addition as a REMOVE and ADD history pair. First the page colour may be refreshed:
 * from a video background's preview frame or, for empty, business or "simple_style" styles, from
 * the style's main background colour; other styles keep the stored value.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.utils.ColorUtils
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.DominantColorExtractor

internal suspend fun addShape(controller: StyleController, type: ShapeType) {
    // Only the first background layer marked as video is used.
    val videoLayer = controller.styleLayout.layers.filterIsInstance<BackgroundLayer>().firstOrNull { it.isVideo }

    if (videoLayer != null) {
        val bitmap = videoLayer.getPreviewBitmap()
        if (bitmap != null) {
            // currentPageIndex is read as a colour throughout this function, so it holds the
            // preview's dominant colour here.
            controller.currentPageIndex = DominantColorExtractor.getDominantColor(bitmap)
        }
    } else if (controller.isEmptyStyle
        || PosterPackManager.isBizStyleId(controller.styleId)
        || App.getSettings().getCategory("simple_style")?.hasId(controller.styleId) == true
    ) {
        controller.currentPageIndex = controller.retrieveEmptyStyleBgMainColor()
    }

    // The shape takes the colour that stands out from the default (the page's) colour, black
    // included, unless the style pack recommends one.
    val stylePack = controller.styleLayout.stylePack
    val defaultColor = if (stylePack == null) {
        ColorUtils.getContrastColor(controller.currentPageIndex)
    } else {
        controller.styleLayout.resolveBackgroundColor(stylePack.content as Style, ColorUtils.getContrastColor(controller.currentPageIndex))
    }

    val shape = controller.styleLayout.addShapeLayer(
        controller.viewPager.currentItem,
        defaultColor,
        type
    )

    // Both items are marked selected; REMOVE goes through pushHistoryItem and ADD through
    // pushSyncHistoryItem, in that order.
    val removeHistoryItem = shape.createHistoryItem("REMOVE")
    removeHistoryItem.isSelected = true
    controller.pushHistoryItem(removeHistoryItem)

    val addHistoryItem = shape.createHistoryItem("ADD")
    addHistoryItem.isSelected = true
    controller.pushSyncHistoryItem(addHistoryItem)
}

/*
 * Turns a style into one AnimationLayer per page, in page order. For each page it gathers (layer
 * index, element) pairs from files, matching global masked photos, text items, the watermark, the
 * background, text lists and shapes, in that order. The pairs are then ordered so that the first
 * element with layer index 1 leads, and all other elements follow in ascending layer index. Global
 * masked photos get index -1, so they head the sorted part. A global file applies to a page when
 * slide ≤ page id < slide + slidesCount, so slide 2 with 3 slides covers pages 2, 3 and 4.
 */
package com.ixlevia.posters.utils

import android.graphics.Color
import animation.AnimationLayer
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.StyleGifLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer

object CookieMapper {

    @JvmStatic
    fun buildCookies(
        style: Style,
        width: Int,
        height: Int
    ): List<AnimationLayer> =
        style.pages.map { page ->

            val items = mutableListOf<Pair<Int, StyleBase>>()

            // 1. Files (elements on layers)
            page.files.forEach { file ->
                when (file.type) {
                    // Both photo types and masked video map to a photo layer built from the output
                    // size alone.
                    FileType.MASKED_PHOTO,
                    FileType.FREE_PHOTO,
                    FileType.MASKED_VIDEO -> {
                        items += file.layerIndex to PhotoLayer.createFromStyle(
                            file, width, height
                        )
                    }

                    // Elements also receive the page's own width and height for scaling.
                    FileType.ELEMENT -> {
                        items += file.layerIndex to SvgLayerElement.create(
                            file, width, height,
                            page.width, page.height
                        )
                    }

                    FileType.FILL -> {
                        items += file.layerIndex to FillLayer.fromStyleFile(file, width, height)
                    }

                    FileType.GIF -> {
                        // GIF layers take only the page width besides the output size.
                        items += file.layerIndex to StyleGifLayer.createCookie(file, width, height, page.width)
                    }
                }
            }

            // 1.1 Global Files (as MASKED_PHOTO)
            style.files?.let { globalFiles ->
                globalFiles.filter { it.slide <= page.id && it.slide + it.slidesCount > page.id }
                    .filter { it.type == FileType.MASKED_PHOTO }
                    .forEach { file ->
                        items += -1 to PhotoLayer.createFromStyle(file, width, height)
                    }
            }

            // 2. Text items
            page.strings?.forEach { item ->
                items += item.layerIndex to StyleTextLayer.createTextCookie(
                    item,
                    width,
                    height,
                    page.width,
                    page.height
                )
            }

            // 3. Watermark
            page.watermark?.let { watermark ->
                items += watermark.layerIndex to WatermarkCookie(
                    id = watermark.id,
                    logo = watermark.logo,
                    textAlpha = watermark.textAlpha ?: 255,
                    textColor = watermark.textColor ?: Color.WHITE,
                    pageWidth = width,
                    pageHeight = height,
                    text = watermark.text ?: "",
                    scale = watermark.scale,
                    uuid = watermark.uuid
                )
            }

            // 4. Background image
            page.background?.let { bg ->
                items += bg.layerIndex to BackgroundLayer.fromStyle(
                    bg,
                    width,
                    height
                )
            }

            // 5. Text lists
            page.textLists?.forEach { list ->
                items += list.layerIndex to TextListLayer.createCookie(
                    list,
                    width,
                    height,
                    page.width,
                    page.height
                )
            }

            // 6. Shapes
            page.shapes?.forEach { shape ->
                items += shape.layerIndex to ShapeLayer.createCookie(shape)
            }

            // Move layer 1 to the front
            val front = items.firstOrNull { it.first == 1 }
            // Only the first pair with index 1 is pulled out. If none exists, front is null and
            // nothing is removed, and later pairs with index 1 are sorted like the rest.
            items.remove(front)

            // The sort ascends by layer index and is stable, so equal indices keep the collection
            // order used above.
            if (items.size > 1) {
                items.sortWith { left, right ->
                    compareValues(left.first, right.first)
                }
            }

            front?.let {
                // Example: indices 3, 1, -1, 0 become 1, -1, 0, 3.
                items.add(0, it)
            }

            // Only the elements remain; the layer indices are dropped.
            AnimationLayer(items.map { it.second })
        }
}

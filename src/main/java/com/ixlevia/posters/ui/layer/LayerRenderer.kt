/*
 * Draws a page from a short list of entries built by cacheLayers: runs of static layers are
 * flattened into bitmaps, while animated layers stay live and are drawn on every call. cacheLayers
 * appends without clearing, so clear must run before caching a new set of layers. draw walks the
 * entries in order, from bottom to top.
 */
package com.ixlevia.posters.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ixlevia.posters.data.style.FileType

/**
 * Renderer that draws layers onto canvas.
 */
class LayerRenderer {
    /**
     * Holds Int colors, Bitmaps and live layers in draw order; draw ignores entries of any other
     * type.
     */
    private val items: MutableList<Any> = ArrayList<Any>()

    fun clear() {
        items.clear()
    }

    fun draw(canvas: Canvas, drawGifs: Boolean) {
        for (item in items) {
            if (item is Int) {
                canvas.drawColor(item)
            } else if (item is Bitmap) {
                canvas.drawBitmap(item, 0f, 0f, null)
            } else if (item is StyleGifLayer) {
                if (drawGifs) {
                    val animation = item.animation
                    // A GIF layer advances its frame only when drawGifs is set and its animation
                    // reports progress 1f; it is drawn either way.
                    if (animation != null && animation.progress == 1f) {
                        item.gifComponent.playAnimation()
                    }
                }
                item.draw(canvas)
            } else if (item is PhotoLayer) {
                // Masked-video photos with an animation are drawn in preview mode, and only once
                // that animation's progress is 1f; until then they are skipped.
                if (item.style.type === FileType.MASKED_VIDEO && item.animation != null) {
                    val animation = item.animation
                    if (animation != null && animation.progress == 1f) {
                        item.previewing = true
                        item.draw(canvas)
                        item.previewing = false
                    }
                } else {
                    item.draw(canvas)
                }
            } else if (item is BackgroundLayer) {
                // Video is switched on only for this draw and left false afterwards.
                item.isVideoEnabled = true
                item.draw(canvas)
                item.isVideoEnabled = false
            } else if (item is FillLayer) {
                item.draw(canvas)
            }
        }
    }

    /**
     * Cache static layers to avoid re-drawing on each frame.
     */
    fun cacheLayers(layers: List<StyleLayer<*, *>>, width: Int, height: Int, bgColor: Int = 0) {
        var cacheLayer: Bitmap? = null
        var canvas: Canvas? = null
        for (layer in layers) {
            // Animated layers close the current bitmap group, which keeps the stacking order:
            // static A, static B, GIF C, static D become bitmap(A+B), C, bitmap(D).
            if (layer is StyleGifLayer
                || (layer is PhotoLayer && (layer.style.animation != null))
                || (layer is BackgroundLayer && layer.isVideo)
                || (layer is FillLayer && (layer.style.animation != null))
            ) {
                if (cacheLayer != null) {
                    items.add(cacheLayer)
                    cacheLayer = null
                }
                items.add(layer)
            } else {
                if (cacheLayer == null) {
                    // Each group gets a new full-page ARGB_8888 bitmap, so memory grows with the
                    // number of static runs.
                    cacheLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // Bitmaps stay transparent so they do not hide lower layers; bgColor is
                    // drawn as its own entry below.
                    cacheLayer.eraseColor(0)
                    canvas = Canvas(cacheLayer)
                }
                layer.draw(canvas!!)
            }
        }
        if (cacheLayer != null) {
            items.add(cacheLayer)
        }
        // A nonzero bgColor goes to index 0, so it is painted under everything; 0 means no
        // background entry.
        if (bgColor != 0) {
            items.add(0, bgColor)
        }
    }
}

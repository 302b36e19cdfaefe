/*
 * Base of every poster layer. It holds the style, the size, state flags and cached bitmaps, and it
 * gives default hooks for touch, history, cookies and JSON. Most of these hooks do nothing or
 * return false. onTouchEvent falls back to onTouchMove, and hitTest falls back to rect. undo
 * applies previousItem (or the item itself when there is none), redo applies the item, and both go
 * through applyHistory. refreshCache calls renderBitmap, which draws with isActive and isDrawn
 * cleared and then restores them.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.google.gson.JsonElement
import com.ixlevia.clipstudio.data.Interval
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import java.util.UUID

abstract class StyleLayer<T : StyleItem, E : StyleBase>(
    val context: Context,
    var style: T,
    var width: Int,
    var height: Int
) : LayerProvider {
    private val layerRect: Rect = Rect()

    open val rect: RectF = RectF()

    /**
     * bounds and rawBounds both default to rect. displayBounds and visibleBounds follow rawBounds,
     * so overriding rawBounds changes all three.
     */
    open val bounds: RectF
        get() = rect

    open val rawBounds: RectF
        get() = rect

    open val displayBounds: RectF
        get() = rawBounds

    open val visibleBounds: RectF
        get() = rawBounds

    open var interval: Interval? = null
    /**
     * Returns 0 when no animation is set.
     */
    open val animationDuration: Int
        get() {
            val current = animation
            return if (current != null) current.duration else 0
        }

    open var animation: Animation? = null

    var uuid: UUID = UUID.randomUUID()

    val styleItem: T
        get() = style

    open var isDrawn: Boolean = false

    open var isDirty: Boolean = false

    open var isActive: Boolean = false

    open var isLocked: Boolean = false

    var isStretched: Boolean = false

    var isReady: Boolean = false

    var isEditing: Boolean = false

    /**
     * Starts from the style's isTouchable value.
     */
    var isOffsetApplied: Boolean = style.isTouchable

    var isShadowed: Boolean = false

    open var isInteractive: Boolean = false

    /**
     * Set while the current touch gesture targets this layer.
     */
    var isSelected: Boolean = false

    /**
     * Set while a gesture scales or turns the layer; layers without such gestures never are.
     */
    open val isScaling: Boolean
        get() = false

    open val isRotating: Boolean
        get() = false



    var cachedBitmap: Bitmap? = null

    var maskBitmap: Bitmap? = null

    /**
     * A pageIndex of -1 marks the layer as unset.
     */
    val isUnset: Boolean
        get() = style.pageIndex == -1

    val isUnmasked: Boolean
        get() = this is SvgLayerElement && style.stickerId == -1

    /**
     * Watermark, background and fill layers can never move. Photo layers can move only when
     * usesPhotoDelegate() returns true.
     */
    fun canBeMoved(): Boolean {
        return this !is WatermarkLayer && this !is BackgroundLayer && this !is FillLayer && (this !is PhotoLayer || this.usesPhotoDelegate())
    }

    val isStickerLayer: Boolean
        get() = this is FillLayer && this.isColorFill

    open fun hitTest(event: MotionEvent): Boolean {
        return rect.contains(event.x, event.y)
    }

    open fun onTouchDown(event: MotionEvent): Boolean {
        return false
    }

    open fun onTouchEvent(event: MotionEvent): Boolean {
        return onTouchMove(event)
    }

    open fun onTouchMove(event: MotionEvent): Boolean {
        return false
    }

    open fun redo(item: BaseStyleHistoryItem) {
        applyHistory(item)
    }

    open fun undo(item: BaseStyleHistoryItem) {
        // Falls back to the item itself when it has no previous state
        applyHistory((item.previousItem ?: item) as BaseStyleHistoryItem)
    }

    open fun applyHistory(item: BaseStyleHistoryItem?) {
        // Nothing
    }

    open fun applyCookie(cookie: Any) {
        // Nothing
    }

    open fun setIndex(index: Int) {
        style.layerIndex = index
    }

    /**
     * Renders the layer into [cachedBitmap] and, for text layers, into [maskBitmap].
     */
    fun refreshCache(width: Int, height: Int) {
        // Always replaces cachedBitmap. maskBitmap is only touched for StyleTextLayer.
        cachedBitmap = renderBitmap(width, height)
        if (this is StyleTextLayer) {
            val radius = this.textComponent.cornerRadius
            // With no corner radius, the mask reuses the same bitmap object.
            if (radius == 0f) {
                maskBitmap = cachedBitmap
            } else {
                // Render again without the background radius
                val bgRadius = this.textComponent.cornerRadius
                // The radius is set to zero for the second render and then put back on both
                // corners with the saved value.
                this.textComponent.setCornerRadii(0f, 0f)
                maskBitmap = renderBitmap(width, height)
                this.textComponent.setCornerRadii(bgRadius, bgRadius)

            }
        }
    }

    /**
     * The bitmap grows to take in any part of the layer beyond the canvas. For example, width 1000
     * with bounds from -50 to 1100 gives 1000 + 50 + 100 = 1150.
     */
    protected open fun renderBitmap(width: Int, height: Int): Bitmap {
        val bounds = this.visibleBounds
        // Make image same size as canvas but account for the layers offset
        val bitmapW =
            width - (if (bounds.left < 0) bounds.left else 0f) + (if (bounds.right > width) bounds.right - width else 0f)
        val bitmapH =
            height - (if (bounds.top < 0) bounds.top else 0f) + (if (bounds.bottom > height) bounds.bottom - height else 0f)

        val result = Bitmap.createBitmap(bitmapW.toInt(), bitmapH.toInt(), Bitmap.Config.ARGB_8888)
        val imgCanvas = Canvas(result)
        // The flags are saved, cleared so the cached image is drawn with both off, and restored
        // after drawing.
        val tempActive = isActive
        val tempDrawn = isDrawn
        isActive = false
        isDrawn = false
        imgCanvas.save()
        // Moves parts that lie to the left or above the canvas onto the bitmap's origin.
        if (bounds.left < 0) imgCanvas.translate(-bounds.left, 0f)
        if (bounds.top < 0) imgCanvas.translate(0f, -bounds.top)
        draw(imgCanvas)
        imgCanvas.restore()
        isActive = tempActive
        isDrawn = tempDrawn

        return result
    }

    open fun release() {
        // Override if necessary
    }

    open fun onPan(offsetX: Float, offsetY: Float) {
        // Override if necessary
    }

    open fun drawOverlay(canvas: Canvas) {
        // Override if necessary
    }

    open fun toJson(savePath: Boolean, isForEditor: Boolean): JsonElement? {
        return null
    }

    abstract fun draw(canvas: Canvas)

    abstract fun getCookie(withLastOffset: Boolean = false): E?

    abstract fun createHistoryItem(event: String): BaseStyleHistoryItem

    /**
     * The base only stores width and height. Subclasses use the page sizes.
     */
    open fun onSizeChanged(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        this.width = width
        this.height = height
    }

    companion object
}

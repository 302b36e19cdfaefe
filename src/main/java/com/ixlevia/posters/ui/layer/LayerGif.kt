/*
 * Shows a GIF element on a poster page by scaling the style file's page coordinates to the view
 * width and handing drawing, touch, transforms and cookie handling to a GifComponent. When an
 * entrance animation is allowed and running, onDraw renders the component into the shared
 * AnimationDrawer bitmap and lets AnimationDrawer composite it by progress. resize throws the
 * component away and builds a new one. Undo and redo restore state through cookies, matched to
 * this layer by the style item's uuid. toJson writes the bounds back out in style-page units.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import animation.AnimationDrawer
import com.google.gson.JsonObject
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.GifHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.AnimationJsonHelper
import java.io.File

class LayerGif(context: Context, styleItem: StyleFile, width: Int, height: Int, private var stylePageWidth: Int) : BaseElement<StyleFile, GifCookie>(context, styleItem, width, height) {
    /**
     * The scale is width / stylePageWidth, done in floats so integer division cannot truncate it.
     * With width 540, stylePageWidth 1080 and x1 200, the left edge is 100 and a 400-wide item
     * becomes 200 pixels. The width is truncated to an Int.
     */
    private var component = with(styleItem) {
        GifComponent(context, path + name, uri, width.toFloat() / stylePageWidth * x1, width.toFloat() / stylePageWidth * y1, ((x2 - x1) * (width / stylePageWidth.toFloat())).toInt(), angle, durationMultiplier, width, height)
    }

    init {
        // Only a style item that carries an animation replaces the inherited animation value here.
        styleItem.animation?.let {
            animation = Animation(it)
        }
    }

    /**
     * Holds the last value given to setPlaying; isAnimating reports it and onDraw passes it to the
     * component.
     */
    private var playing = false

    override fun isAnimating(): Boolean = playing

    private var touchLocked = false

    override fun handleTouchDown(event: MotionEvent): Boolean = component.handleDown(event)

    override fun handleTouchUp(event: MotionEvent): Boolean = component.handleUp(event)

    override fun isTouchLocked(): Boolean = touchLocked

    /**
     * A locked layer rejects ACTION_MOVE so it cannot be dragged. Down and up events are still
     * accepted when they hit the component and the layer is in bounds, the same test an unlocked
     * layer uses for every action.
     */
    override fun canHandleTouch(event: MotionEvent): Boolean {
        return if (isTouchLocked()) {
            if (event.action == MotionEvent.ACTION_MOVE) {
                false
            } else {
                component.containsTouch(event) && isInBounds()
            }
        } else {
            component.containsTouch(event) && isInBounds()
        }
    }

    override fun setPlaying(value: Boolean) {
        playing = value
        component.setPlaying(value)
    }

    override fun getComponent(): LayerComponent = component

    /**
     * Items of another type or for another uuid are ignored. invalidate follows the restore so the
     * restored state gets redrawn.
     */
    override fun applyHistoryItem(item: BaseStyleHistoryItem) {
        if (item is GifHistoryItem) {
            if (item.styleItem.uuid == styleItem.uuid) {
                restoreFromCookie(item.cookie)
                component.invalidate()
            }
        }
    }

    override fun restoreFromCookie(cookie: Any) {
        // A cookie of any other type throws ClassCastException. A null animation in the cookie
        // clears the layer's animation.
        val gifCookie = cookie as GifCookie
        animation = gifCookie.animation?.let { Animation(it) }
        component.restoreFromCookie(gifCookie)
    }

    override fun recycle() {
        super.recycle()
        component.recycle()
    }

    override fun setLocked(value: Boolean) {
        touchLocked = value
        // Locking also turns off the component's own interactivity, which is the reverse of the
        // lock flag.
        component.setInteractive(!value)
    }

    override fun onDraw(canvas: Canvas) {
        val animation = this.animation
        // Progress 1 draws normally and -1 draws nothing. Any other value goes through
        // AnimationDrawer. Frames advance only when progress is not 0, so the first frame holds
        // until the animation starts.
        if (isAnimationAllowed() && animation != null) {
            if (animation.type != AnimationType.NONE) {
                if (animation.progress == 1f) {
                    component.draw(canvas, isAnimating(), isSelected(), isVisible())
                    return
                }
                if (animation.progress == -1f) {
                    return
                }

                if (animation.progress != 0f) {
                    component.updateFrame()
                }

                // Render the current frame into the shared animation bitmap
                val dstBitmap = AnimationDrawer.bitmap
                // If the shared bitmap is missing or recycled, the frame is not rendered into it,
                // but AnimationDrawer.draw is still called.
                if (dstBitmap != null && !dstBitmap.isRecycled) {
                    dstBitmap.eraseColor(Color.TRANSPARENT)
                    val tmpCanvas = Canvas(dstBitmap)
                    component.draw(tmpCanvas, isAnimating(), false)
                }
                AnimationDrawer.draw(animation, animation.progress, canvas, getBoundingRect()) {
                    getGifComponent().draw(it, false, isSelected())
                }
            } else {
                component.draw(canvas, isAnimating(), isSelected(), isVisible())
            }
        } else {
            component.draw(canvas, isAnimating(), isSelected(), isVisible())
        }
    }

    override fun translate(dx: Float, dy: Float) {
        component.translate(dx, dy)
    }

    override fun resize(newW: Int, newH: Int, newStyleWidth: Int, standardWidth: Int) {
        // The old component is recycled before it is replaced. The duration multiplier is carried
        // over from the old component, while position, size and angle are read again from
        // styleItem.
        recycle()
        super.resize(newW, newH, newStyleWidth, standardWidth)
        stylePageWidth = newStyleWidth
        component = GifComponent(context, styleItem.path + styleItem.name, styleItem.uri, newW.toFloat() / stylePageWidth * styleItem.x1, newW.toFloat() / stylePageWidth * styleItem.y1, ((styleItem.x2 - styleItem.x1) * (newW / stylePageWidth.toFloat())).toInt(), styleItem.angle, component.getDurationMultiplier(), newW, newH)
    }

    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val jsonObject = JsonObject()
        val cookie = createCookie()
        val bounds = cookie.rect
        val file = File(cookie.filePath)
        // An empty filePath yields an empty file and path. Otherwise "/a/b/c.gif" splits into path
        // "/a/b/" and file "c.gif", with the separator kept on the path.
        val fileName = if (cookie.filePath.isEmpty()) "" else file.name
        val path =
            if (cookie.filePath.isEmpty()) "" else cookie.filePath.substring(0, cookie.filePath.lastIndexOf(File.separator) + 1)

        // Scale the bounds to the style page width
        val s = stylePageWidth.toFloat() / widthScale

        jsonObject.addProperty("x1", (bounds.left * s) * widthScale)
        jsonObject.addProperty("y1", (bounds.top * s) * heightScale)
        jsonObject.addProperty("x2", (bounds.right * s) * widthScale)
        jsonObject.addProperty("y2", (bounds.bottom * s) * heightScale)
        jsonObject.addProperty("angle", cookie.angle)
        jsonObject.addProperty("file", fileName)
        jsonObject.addProperty("path", path)
        jsonObject.addProperty("uri", cookie.uri)
        jsonObject.addProperty("layerIndex", styleItem.layerIndex)
        jsonObject.addProperty("isTouchable", isTouchable())
        jsonObject.addProperty("durationMultiplier", cookie.durationMultiplier)
        animation?.let {
            val j = AnimationJsonHelper.getGson().toJsonTree(it)
            jsonObject.add("animation", j)
        }

        // The uuid is written only for editor output.
        if (isForEditor) {
            jsonObject.addProperty("uuid", styleItem.uuid.toString())
        }

        return jsonObject
    }

    fun getGifComponent(): GifComponent = component

    /**
     * Takes the component's cookie and stamps it with this layer's uuid and current animation, so
     * restoreFromCookie and applyHistoryItem can match and rebuild it.
     */
    override fun createCookie(withLastOffset: Boolean): GifCookie = component.createCookie(withLastOffset).apply {
        uuid = styleItem.uuid
        animation = this@LayerGif.animation
    }

    fun rotate90() {
        // A rotation that is not a multiple of 90 is snapped to 0 first, so 45 becomes 90.
        // Otherwise 270 wraps to 0.
        if (component.getRotation() % 90 != 0f)
                component.setRotation(0f)

        component.setRotation((component.getRotation() + 90) % 360)
    }

    /**
     * A copy of the style item is stored, so later edits to styleItem do not change the history
     * entry.
     */
    override fun createHistoryItem(event: String): BaseStyleHistoryItem = GifHistoryItem(event, styleItem.copy(), isAnimating(), createCookie())

    override fun getRotatedBounds(): RectF = component.getRotatedRect().toRectF()

    override fun getBoundingRect(): RectF = component.getBoundingRect()

    companion object {
        fun createCookie(styleItem: StyleFile, parentWidth: Int, parentHeight: Int, standardWidth: Int): GifCookie {
            // Style coordinates become fractions of the parent. With standardWidth 1080,
            // parentWidth 540 and x1 = 100, diff is 0.5 and left is 50 / 540 ≈ 0.093. A parentWidth
            // of 0 gives non-finite values.
            val diff = parentWidth / standardWidth.toFloat()
            val offset = RectF(styleItem.x1, styleItem.y1, styleItem.x2, styleItem.y2)
            offset.left *= diff
            offset.left /= parentWidth.toFloat()
            offset.top *= diff
            offset.top /= parentHeight.toFloat()
            offset.right *= diff
            offset.right /= parentWidth.toFloat()
            offset.bottom *= diff
            offset.bottom /= parentHeight.toFloat()
            // The file path is path and name joined with no separator added between them.
            return GifCookie(styleItem.path + styleItem.name, styleItem.uri, offset, styleItem.angle, 0,
                    styleItem.durationMultiplier, styleItem.uuid)
        }
    }
}

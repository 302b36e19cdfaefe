/*
 * Wraps a GifLayer as a page layer. The layer builds it from a StyleFile whose coordinates are in
 * style page units, scaled by view width over style page width. Touch, pan, cookie and history
 * calls go to the component, and onSizeChanged releases the layer and rebuilds the component with
 * the new scale. draw either lets the component draw itself or, during an animation, first paints
 * the GIF into AnimationDrawer's shared cached bitmap and then lets AnimationDrawer draw the
 * animated frame. toJson turns the cookie's relative rect back into style page units, and
 * createCookie does the reverse.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import com.google.gson.JsonObject
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.GifHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.GsonProvider
import java.io.File

class StyleGifLayer(
    context: Context,
    styleItem: StyleFile,
    width: Int,
    height: Int,
    private var stylePageWidth: Int
) : StyleLayer<StyleFile, GifCookie>(context, styleItem, width, height) {

    var gifComponent: GifLayer
        private set

    init {
        // Both axes use the width ratio: a view width of 540 over a style page width of 1080 gives
        // 0.5, so x1 200 becomes left 100; a stylePageWidth of 0 makes the factor infinite.
        val scaleFactor = width.toFloat() / stylePageWidth
        gifComponent = GifLayer(
            context = context,
            filePath = styleItem.path + styleItem.name,
            fileUri = styleItem.uri,
            initialLeft = styleItem.x1 * scaleFactor,
            initialTop = styleItem.y1 * scaleFactor,
            angle = styleItem.angle,
            durationMultiplier = styleItem.durationMultiplier,
            parentWidth = width,
            parentHeight = height,
            requestedWidth = ((styleItem.x2 - styleItem.x1) * scaleFactor).toInt(),
        )
        styleItem.animation?.let { animation = Animation(it) }
    }

    private fun drawAnimatedFrame(layer: StyleGifLayer, canvas: Canvas) {
        layer.gifComponent.draw(canvas, false, layer.isDirty)
    }

    override fun hitTest(event: MotionEvent) = gifComponent.containsTouch(event)

    private var drawn = false

    override var isDrawn: Boolean
        get() = drawn
        set(visible) {
            drawn = visible
            // Hiding the layer also turns off autoplay, so only drawn layers play.
            gifComponent.setAutoPlay(visible)
        }

    override fun onTouchDown(event: MotionEvent) = gifComponent.hitsHandle(event)

    override fun onTouchMove(event: MotionEvent): Boolean {
        return if (isInteractive) {
            // As in ShapeLayer, interactive mode keeps ACTION_MOVE events from the component; any
            // other event counts only when it is consumed and the layer is editing.
            event.action != MotionEvent.ACTION_MOVE && gifComponent.onTouchEvent(event) && isEditing
        } else {
            gifComponent.onTouchEvent(event) && isEditing
        }
    }

    private var interactive = false

    override var isInteractive: Boolean
        get() = interactive
        set(interactive) {
            this.interactive = interactive
            // The getter is read after the assignment, so frame drawing is enabled exactly when
            // the layer is not interactive.
            gifComponent.enableDrawFrame(!isInteractive)
        }

    override fun onPan(offsetX: Float, offsetY: Float) {
        gifComponent.move(offsetX, offsetY)
    }

    override fun applyCookie(cookie: Any) {
        // Any other cookie type throws ClassCastException here; a cookie without an animation
        // clears the current one.
        cookie as GifCookie
        animation = cookie.animation?.let { Animation(it) }
        gifComponent.applyCookie(cookie)
    }

    override fun release() {
        super.release()
        gifComponent.clearObservers()
    }

    override fun applyHistory(historyItem: BaseStyleHistoryItem?) {
        if (historyItem is GifHistoryItem) {
            if (historyItem.styleItem.uuid == style.uuid) {
                applyCookie(historyItem.cookie)
                // The component is invalidated after the cookie is applied so the restored state
                // is drawn again.
                gifComponent.invalidate()
            }
        }
    }

    override fun getLayerState(): LayerCallbacks? = gifComponent

    override fun draw(canvas: Canvas) {
        val currentAnimation = animation
        // Unlike ShapeLayer, a finished animation (progress 1) or type NONE always falls back to
        // plain drawing, with no transition check.
        if (!isActive || currentAnimation == null || currentAnimation.type == AnimationType.NONE || currentAnimation.progress == 1f) {
            // fast default drawing
            gifComponent.draw(canvas, isDrawn, isDirty, isReady)
        } else {
            if (currentAnimation.progress == -1f) return
            // GIF playback starts only once progress has moved past 0.
            if (currentAnimation.progress != 0f) {
                gifComponent.playAnimation()
            }

            val unscaledRect = rawBounds

            val animationDrawer = AnimationDrawer.instance
            // The drawer's shared bitmap is cleared to transparent and refilled with the current
            // GIF frame; nothing is drawn into it if it is absent or recycled.
            animationDrawer.cachedBitmap?.let { cachedBitmap ->
                if (!cachedBitmap.isRecycled) {
                    cachedBitmap.eraseColor(Color.TRANSPARENT)
                    val bitmapCanvas = Canvas(cachedBitmap)
                    gifComponent.draw(bitmapCanvas, isDrawn, false)
                }
            }

            // AnimationDrawer then draws at the unscaled bounds and calls back into
            // drawAnimatedFrame for the content.
            animationDrawer.draw(
                animation = currentAnimation,
                animationProgress = currentAnimation.progress,
                canvas = canvas,
                rectF = unscaledRect,
            ) {
                drawAnimatedFrame(this, it)
            }
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, stylePageWidth: Int, stylePageHeight: Int) {
        // release clears the old component's observers before it is replaced below.
        release()

        super.onSizeChanged(newWidth, newHeight, stylePageWidth, stylePageHeight)

        // Storing the new page width keeps the ratio in toJson in step with the rebuilt component.
        this.stylePageWidth = stylePageWidth

        // As in init, the coordinates are scaled to the view width. The duration scale
        // argument is read from the old component before the assignment takes effect.
        val scaleFactor = newWidth.toFloat() / stylePageWidth
        gifComponent = GifLayer(
            context = context,
            filePath = style.path + style.name,
            fileUri = style.uri,
            initialLeft = style.x1 * scaleFactor,
            initialTop = style.y1 * scaleFactor,
            angle = style.angle,
            durationMultiplier = gifComponent.durationScale,
            parentWidth = newWidth,
            parentHeight = newHeight,
            requestedWidth = ((style.x2 - style.x1) * scaleFactor).toInt(),
        )
    }

    override fun toJson(forSave: Boolean, forPickedItems: Boolean): JsonObject {
        val jsonObject = JsonObject()
        val cookie = getCookie()
        val rect = cookie.rect
        val path = cookie.path
        // File.name keeps only the last segment, so "gifs/a/b.gif" yields "b.gif".
        val name = if (path.isEmpty()) "" else File(path).name
        // Keeps everything up to and including the last separator. "gifs/a/b.gif" gives folder
        // "gifs/a/" and name "b.gif". An empty path yields "" for both.
        val folderPath = if (path.isEmpty()) "" else path.substring(0, path.lastIndexOf(File.separator) + 1)

        // x values become rect * stylePageWidth, while y values use the same width ratio: with top
        // 0.5, width 540, height 960 and a style page width of 1080, y1 = 0.5 * 2 * 960 = 960, the
        // inverse of createCookie.
        val ratio = stylePageWidth.toFloat() / width

        jsonObject.apply {
            addProperty("x1", rect.left * ratio * width)
            addProperty("y1", rect.top * ratio * height)
            addProperty("x2", rect.right * ratio * width)
            addProperty("y2", rect.bottom * ratio * height)
            addProperty("angle", cookie.angle)
            addProperty("file", name)
            addProperty("path", folderPath)
            addProperty("uri", cookie.uri)
            addProperty("layerIndex", style.layerIndex)
            addProperty("isTouchable", isOffsetApplied)
            addProperty("durationMultiplier", cookie.durationMultiplier)
            animation?.let { add("animation", GsonProvider.getGson().toJsonTree(it)) }

            // The uuid is written only for picked items, as in ShapeLayer.
            if (forPickedItems) {
                addProperty("uuid", style.uuid.toString())
            }
        }
        return jsonObject
    }

    override fun getCookie(keepOffset: Boolean): GifCookie {
        // keepOffset is passed through to the component, and the uuid comes from the style.
        return gifComponent.toCookie(keepOffset).apply {
            uuid = style.uuid
            animation = this@StyleGifLayer.animation
        }
    }

    fun rotate90() {
        // An off-grid angle such as 30 is reset to 0 first, so the result is 90; 270 wraps to 0.
        if (gifComponent.rotation % 90 != 0f) {
            gifComponent.rotation = 0f
        }
        gifComponent.rotation = (gifComponent.rotation + 90) % 360
    }

    override fun createHistoryItem(actionName: String): BaseStyleHistoryItem {
        return GifHistoryItem(actionName, style.duplicate(), isDrawn, getCookie())
    }

    override val rect: RectF
        get() = gifComponent.transform.bounds

    override val rawBounds: RectF
        get() = gifComponent.bounds

    companion object {
        fun createCookie(styleItem: StyleFile, parentWidth: Int, parentHeight: Int, standardWidth: Int): GifCookie {
            // Each edge is divided by ratio and by the parent size. With standardWidth
            // 1080, parentWidth 540 and x1 = 270, left = 270 / 2 / 540 = 0.25.
            val ratio = standardWidth.toFloat() / parentWidth
            val rect = RectF(styleItem.x1, styleItem.y1, styleItem.x2, styleItem.y2).apply {
                left = left / ratio / parentWidth
                top = top / ratio / parentHeight
                right = right / ratio / parentWidth
                bottom = bottom / ratio / parentHeight
            }

            // The file reference is joined as path plus name, and toJson splits it back into
            // folder and file.
            return GifCookie(
                styleItem.path + styleItem.name,
                styleItem.uri,
                rect,
                styleItem.angle,
                0,
                styleItem.durationMultiplier,
                styleItem.uuid
            )
        }
    }
}

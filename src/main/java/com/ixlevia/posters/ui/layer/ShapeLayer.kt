/*
 * Wraps a ShapeComponent as an editable page layer, and touch, pan, resize, cookie and history
 * calls all go to that component, which holds the geometry and styling. Drawing goes straight to
 * the component unless an active animation still has an effect to play; in that case
 * AnimationDrawer renders frames through drawShapeFrame. State leaves the layer two ways.
 * getCookie takes a snapshot of the component plus the layer's uuid and animation, and toJson
 * writes the bounds and stroke width as fractions of the layer size. applyHistory acts only on
 * items whose style uuid matches this layer's style.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import com.google.gson.JsonObject
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.StyleShape
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.ShapeHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.utils.GsonProvider

class ShapeLayer(
    context: Context,
    styleItem: StyleShape,
    width: Int,
    height: Int,
    private var pageWidth: Int,
    private var pageHeight: Int
) : StyleLayer<StyleShape, ShapeCookie>(context, styleItem, width, height) {

    /**
     * Every geometry query, touch check, cookie and JSON field of this layer is read from or sent
     * to this component.
     */
    val shapeComponent = ShapeComponent(context, styleItem, width, height)

    private var drawn = false

    override var isDrawn: Boolean
        get() = drawn
        set(visible) {
            drawn = visible
            // drawn must be assigned first, because setShowControls reads isDrawn through the
            // getter, so the controls follow the new visibility.
            shapeComponent.setShowControls(isDrawn)
        }

    override fun getLayerState(): LayerCallbacks? = shapeComponent

    init {
        // Taking the style's uuid makes getCookie stamp cookies with the same id that applyHistory
        // compares against.
        uuid = styleItem.uuid
        styleItem.animation?.let { animation = Animation(it) }
    }

    /**
     * The layer is passed in explicitly because draw calls this from a lambda handed to
     * AnimationDrawer.
     */
    private fun drawShapeFrame(layer: ShapeLayer, canvas: Canvas) {
        layer.shapeComponent.draw(canvas)
    }

    override fun hitTest(event: MotionEvent) = shapeComponent.containsPoint(event)

    override fun onTouchDown(event: MotionEvent): Boolean {
        // Returns true only when the press lands on a corner or side handle; a press elsewhere
        // inside the shape returns false here, even though hitTest accepts it.
        return shapeComponent.hitsAnyCorner(event) || shapeComponent.hitsAnySide(event)
    }

    override fun onTouchMove(event: MotionEvent): Boolean {
        return if (isInteractive) {
            // While interactive, ACTION_MOVE events never reach the component because of the
            // short-circuit, so drags cannot reshape it; other actions count only if the component
            // consumes them and the layer is editing.
            if (event.action != MotionEvent.ACTION_MOVE && shapeComponent.onTouchEvent(event)) {
                isEditing
            } else {
                false
            }
        } else {
            shapeComponent.onTouchEvent(event) && isEditing
        }
    }

    override fun onPan(offsetX: Float, offsetY: Float) {
        shapeComponent.moveBy(offsetX, offsetY)
    }

    override fun applyCookie(cookie: Any) {
        if (cookie is ShapeCookie) {
            shapeComponent.restoreFromCookie(cookie)
        }
    }


    override fun applyHistory(historyItem: BaseStyleHistoryItem?) {
        if (historyItem is ShapeHistoryItem) {
            if (historyItem.styleItem.uuid == style.uuid) {
                applyCookie(historyItem.cookie)
                // The animation is copied from the cookie here as a separate step from
                // applyCookie.
                animation = historyItem.cookie.animation
            }
        }
    }

    override fun draw(canvas: Canvas) {
        val currentAnimation = animation
        // The plain path is used when the layer is inactive, has no animation, has one without
        // effect, or has finished (progress 1) and has no transition to play.
        if (!isActive || currentAnimation == null || !currentAnimation.hasEffect()
            || (currentAnimation.progress == 1f && !currentAnimation.hasTransition())
        ) {
            // fast default drawing
            shapeComponent.drawContent(canvas, isDrawn, isDirty, isReady)
        } else {
            // A progress of exactly -1 draws nothing at all for this pass, not even the default
            // content.
            if (currentAnimation.progress == -1f) return

            val animationDrawer = AnimationDrawer.instance
            animationDrawer.drawFrame(
                animation = currentAnimation,
                canvas = canvas,
                rectF = shapeComponent.bounds,
                bitmap = cachedBitmap,
                drawFunction = { drawShapeFrame(this, it) }
            )
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int,
                               stylePageWidth: Int, stylePageHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, stylePageWidth, stylePageHeight)
        shapeComponent.onSizeChanged(newWidth, newHeight)
    }

    override fun toJson(forSave: Boolean, forPickedItems: Boolean): JsonObject {
        val jsonObject = JsonObject()
        val rect = shapeComponent.bounds
        jsonObject.apply {
            addProperty("shapeType", style.type)
            // Edges are stored as fractions of the layer size: a left of 270 in a width of 1080
            // gives x1 0.25; borderSize is likewise divided by width, while angle and cornerRadius
            // are written unscaled.
            addProperty("x1", rect.left / width)
            addProperty("y1", rect.top / height)
            addProperty("x2", rect.right / width)
            addProperty("y2", rect.bottom / height)
            addProperty("angle", shapeComponent.rotation)
            addProperty("shapeColor", shapeComponent.fillColor)
            addProperty("shapeAlpha", shapeComponent.fillAlpha)
            addProperty("borderColor", shapeComponent.strokeColor)
            addProperty("borderAlpha", shapeComponent.strokeAlpha)
            addProperty("borderSize", shapeComponent.strokeWidth / width)
            addProperty("cornerRadius", shapeComponent.cornerRadius)
            animation?.let { add("animation", GsonProvider.getGson().toJsonTree(it)) }
            addProperty("layerIndex", style.layerIndex)
            if (forPickedItems) {
                addProperty("uuid", style.uuid.toString())
            }
        }
        return jsonObject
    }

    override fun getCookie(keepOffset: Boolean): ShapeCookie {
        return shapeComponent.toCookie().apply {
            uuid = this@ShapeLayer.uuid
            animation = this@ShapeLayer.animation
        }
    }

    fun rotate90() {
        // An angle off the 90-degree grid is first reset to 0, so 45 becomes 90 rather than 135;
        // 270 wraps to 0.
        val rotation = shapeComponent.rotation % 90
        if (rotation != 0f) {
            shapeComponent.setRotation(0f, true)
        }
        shapeComponent.setRotation((shapeComponent.rotation + 90) % 360, true)
    }

    override fun createHistoryItem(actionName: String): BaseStyleHistoryItem {
        // The history item pairs the action name with the style, the current visibility and a
        // fresh cookie from getCookie.
        return ShapeHistoryItem(actionName, style.copy(), isDrawn, getCookie())
    }

    /**
     * rect includes the stroke, while rawBounds is the unstroked box used for animation drawing
     * and toJson.
     */
    override val rect: RectF
        get() = shapeComponent.strokeBounds

    override val rawBounds: RectF
        get() = shapeComponent.bounds

    companion object {
        /**
         * type is used as an index into ShapeType.entries, so a value outside its range throws;
         * the coordinates are passed through with no scaling.
         */
        fun createCookie(styleText: StyleShape): ShapeCookie {
            return ShapeCookie(
                ShapeType.entries[styleText.type],
                styleText.x1,
                styleText.y1,
                styleText.x2,
                styleText.y2,
                styleText.angle,
                styleText.shapeColor,
                styleText.shapeAlpha,
                styleText.borderColor,
                styleText.borderAlpha,
                styleText.borderSize,
                styleText.cornerRadius,
                styleText.uuid
            )
        }
    }
}

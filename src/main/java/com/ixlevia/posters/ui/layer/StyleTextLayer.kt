/*
 * A canvas layer that draws one text component, passes touches, cookies and history to it, and
 * builds that text from saved style data. Each of the layer's touch and state calls goes straight
 * to the component. The layer only adds the locked, editing, interactive and exclusive rules that
 * decide which component handler runs. Drawing takes one of two routes: the plain content path, or
 * a frame from AnimationDrawer, with the text background split out for text animations. toJson
 * writes positions in page units, and the companion factories fit a StaticLayout to the saved line
 * count and height to build either cookie type.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import app.context.StudioLib
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.TransformedPolygon
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.photostudio.utils.TextMeasureUtils
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.TextHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.animation.TextAnimationEffect
import com.ixlevia.posters.utils.GsonProvider
import com.ixlevia.posters.utils.findWidestLineIndex
import com.ixlevia.posters.utils.fitWidthToLineCount
import com.ixlevia.posters.utils.lineTexts
import com.ixlevia.posters.utils.layoutToMatchLines
import com.ixlevia.posters.utils.ColorUtils
import animation.effects.StretchZoomTransition
import kotlin.math.abs
import kotlin.math.min
import logging.Logger
import sydatec.SlideEffect

/**
 * C is the cookie type the component reads and writes. pageWidth and pageHeight are the
 * denominators toJson uses to turn layer pixels back into page units, and onSizeChanged replaces
 * them.
 */
class StyleTextLayer<C : BaseTextCookie>(
    context: Context,
    var component: BaseTextComponent<C>,
    styleItem: StyleText,
    width: Int,
    height: Int,
    var pageWidth: Int,
    var pageHeight: Int
) : StyleLayer<StyleText, C>(context, styleItem, width, height) {
    /**
     * Holds the value of isInteractive, which selects the first branch of onTouchMove.
     */
    private var interactive = false
    /**
     * Holds the value of isDrawn; drawOverlay paints only while it is true, and renderBitmap
     * clears it for the duration of a render.
     */
    private var highlighted = false
    /**
     * Read only by onTouchMove's locked branch and isExclusive; when true, a locked layer that is
     * editing reports every move as consumed.
     */
    private var exclusive = false
    var reversed = false

    /**
     * The layer starts with its own Animation wrapped from the style's animation data, and takes
     * the style's uuid, which applyHistory and getCookie match and stamp later.
     */
    init {
        styleItem.animation?.let {
            animation = Animation(it)
        }
        uuid = styleItem.uuid
    }

    /**
     * Takes component.fitScale as the current angle. An angle that is not a multiple of 90 is
     * first reset to 0. The target is computed from fitScale read again after that reset, so it
     * depends on what the reset call leaves there. For example, a fitScale of 180 gives (180 + 90)
     * % 360 = 270, and 270 wraps to 0.
     */
    fun rotate90() {
        val rotation = component.fitScale
        if ((rotation % 90) != 0.0f) {
            component.setRotationAngle(0.0f, true)
        }
        component.setRotationAngle((component.fitScale + 90.0f) % 360, true)
    }



    override var isDrawn: Boolean
        get() = highlighted
        set(drawn) {
            // The same flag goes to component.setHidden, so setting isDrawn to true passes true
            // there as well.
            highlighted = drawn
            component.setHidden(drawn)
        }

    override fun hitTest(event: MotionEvent): Boolean {
        // A hit test is answered by the component's touch-down handler, so the event reaches the
        // component as a down event.
        return component.handleTouchDown(event)
    }

    override fun onTouchDown(event: MotionEvent): Boolean {
        // While the component reports itself modified, the event is refused without calling it;
        // otherwise the component's move handler decides.
        return if (component.isModified()) {
            false
        } else {
            component.handleTouchMove(event)
        }
    }

    override var isInteractive: Boolean
        get() = interactive
        set(interactive) {
            this.interactive = interactive
            // The component's editable flag is always the inverse of isInteractive.
            component.setEditable(!interactive)
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The && chain short-circuits, so the component only sees the event when the layer is both
        // locked and editing.
        return isLocked && isEditing && component.handleTouchDown(event)
    }

    /**
     * Checks the cases in a fixed order: interactive first, then locked, then the default. Each
     * case calls handleTouchUp under different conditions, so the component may receive the event
     * even when the result is false.
     */
    override fun onTouchMove(event: MotionEvent): Boolean {
        return when {
            isInteractive -> {
                // For non-move events the component still gets handleTouchUp, but its result and
                // isEditing are discarded and this branch reports false.
                if (event.action != MotionEvent.ACTION_MOVE && component.handleTouchUp(event)) {
                    isEditing
                }
                false
            }
            isLocked -> {
                when {
                    exclusive -> {
                        if (isEditing) {
                            // In the exclusive, editing case the component's answer is ignored and
                            // the move counts as consumed.
                            component.handleTouchUp(event)
                            true
                        } else {
                            false
                        }
                    }
                    else -> isEditing && component.handleTouchUp(event)
                }
            }
            else -> {
                // The component call comes before isEditing on purpose: it always receives the
                // event, even when the layer is not editing and the result is false.
                component.handleTouchUp(event) && isEditing
            }
        }
    }

    override fun getLayerState(): LayerCallbacks? {
        return component
    }

    override fun applyHistory(item: BaseStyleHistoryItem?) {
        // Only text history entries whose style uuid equals this layer's uuid are applied. The !!
        // throws if such an entry carries a null cookie.
        if (item is TextHistoryItem && item.styleItem?.uuid == (style as StyleText).uuid) {
            applyCookie(item.cookie!!)
        }
    }

    /**
     * Both cookie types carry the animation and the interval, so the layer's copies stay in step
     * with whatever the component is handed. The poster TextCookie holds raw animation data that
     * is wrapped in a new Animation. The photostudio TextCookie already holds an Animation.
     */
    override fun applyCookie(cookie: Any) {
        when (cookie) {
            is TextCookie -> {
                animation = cookie.animation?.let { Animation(it) }
                interval = cookie.interval
            }
            is com.ixlevia.photostudio.data.TextCookie -> {
                interval = cookie.interval
                animation = cookie.animation
            }
        }
        // The cast to C is unchecked, so no type check happens at this point.
        @Suppress("UNCHECKED_CAST")
        component.setCookie(cookie as C)
    }

    /**
     * Grows the bitmap by whatever part of visibleBounds falls outside 0..width and 0..height.
     * With width 100, bounds.left -10 and bounds.right 120, the bitmap is 110 after the left step
     * and 130 after the right one.
     */
    override fun renderBitmap(width: Int, height: Int): Bitmap {
        val bounds = visibleBounds
        val bitmapWidth = if (bounds.left < 0) width - bounds.left else width.toFloat()
        val bitmapWidth2 = if (bounds.right > width) bitmapWidth + (bounds.right - width) else bitmapWidth
        val bitmapHeight = if (bounds.top < 0) height - bounds.top else height.toFloat()
        val bitmapHeight2 = if (bounds.bottom > height) bitmapHeight + (bounds.bottom - height) else bitmapHeight
        val bm = Bitmap.createBitmap(bitmapWidth2.toInt(), bitmapHeight2.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)

        // isActive and isDrawn are saved and cleared so that draw() takes its static path and the
        // component is not hidden. Both are restored before returning.
        val isVisible = isActive
        val isLayerDrawn = isDrawn

        isActive = false
        isDrawn = false

        canvas.save()

        // Shifts content that starts at negative coordinates so it lands inside the bitmap,
        // matching the extra width and height added above.
        if (bounds.left < 0) {
            canvas.translate(-bounds.left, 0f)
        }
        if (bounds.top < 0) {
            canvas.translate(0f, -bounds.top)
        }

        // When the component has a background and the animation moves the text itself, the
        // background is switched off for this render and switched back on afterwards.
        val isEditable = (component as? TextEditorComponent)?.hasBackground() == true
        if (isEditable && animation?.let { hasTextAnimation(it) } == true) {
            (component as? TextEditorComponent)?.setDrawBackground(false)
        }
        draw(canvas)
        if (isEditable && animation?.let { hasTextAnimation(it) } == true) {
            (component as? TextEditorComponent)?.setDrawBackground(true)
        }
        canvas.restore()

        isActive = isVisible
        isDrawn = isLayerDrawn
        return bm
    }

    override fun release() { }

    /**
     * Takes the static path when the layer is inactive, has no animation or effect, or the
     * animation has finished (progress 1) with no transition. A progress of -1 draws nothing. Any
     * other state renders an animation frame.
     */
    override fun draw(canvas: Canvas) {
        val anim = animation
        if (!isActive || anim == null || !anim.hasEffect()) {
            // A PosterTextLayer component draws only its selection and returns, so drawContent is
            // skipped for it.
            if (component is PosterTextLayer) {
                (component as PosterTextLayer).drawSelection(canvas, isDirty, isReady)
                return
            } else if (component.isModified() && isLocked) {
                // A modified component on a locked layer gets a translucent black wash over the
                // whole canvas before its content.
                canvas.drawColor(0x88000000.toInt())
            }
            component.drawContent(canvas)
            return
        }
        if (anim.progress == 1.0f && !anim.hasTransition()) {
            if (component is PosterTextLayer) {
                (component as PosterTextLayer).drawSelection(canvas, isDirty, isReady)
                return
            } else if (component.isModified() && isLocked) {
                canvas.drawColor(0x88000000.toInt())
            }
            component.drawContent(canvas)
            return
        }
        if (anim.progress == -1f) {
            return
        }
        // save/restore keeps the translations and the frame drawing below from leaking into later
        // drawing on this canvas.
        val bounds = visibleBounds
        canvas.save()

        // For text animations, drawTextComponent paints the background once here, unanimated, and
        // turns it off so the frame below animates the text alone.
        drawTextComponent(canvas)

        // For effects other than TextAnimationEffect, the canvas is moved by the negative bounds
        // offsets, the reverse of the shift renderBitmap applies.
        if (anim.effect !is TextAnimationEffect) {
            if (bounds.left < 0) {
                canvas.translate(bounds.left, 0f)
            }

            if (bounds.top < 0) {
                canvas.translate(0f, bounds.top)
            }
        }
        // AnimationDrawer receives the bitmap chosen by pickBitmap plus a callback that draws the
        // live component content for the frame.
        AnimationDrawer.instance.drawFrame(
            anim,
            canvas,
            bounds,
            pickBitmap(),
            (component as? TextEditorComponent)
        ) {
            drawComponent(it)
        }

        (component as? TextEditorComponent)?.setDrawBackground(true)
        canvas.restore()
    }

    override fun drawOverlay(canvas: Canvas) {
        // The overlay is painted only while isDrawn is true, which renderBitmap switches off
        // during its render.
        if (isDrawn) {
            component.onDraw(canvas)
        }
    }

    override fun onPan(left: Float, top: Float) {
        component.setScrollOffset(left, top)
    }

    /**
     * After the base class runs, the new page size is stored for toJson. The page width, page
     * height, layer width and layer height then go to the component's four setters below, in that
     * order.
     */
    override fun onSizeChanged(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        super.onSizeChanged(width, height, stylePageWidth, stylePageHeight)
        this.pageWidth = stylePageWidth
        this.pageHeight = stylePageHeight
        component.setShadowRadius(stylePageWidth)
        component.setShadowDx(this.pageHeight)
        component.setLayerId(width)
        component.setLayerOrder(height)
    }

    /**
     * The !! relies on callers having checked animation for null, as draw does before reaching
     * this point. The mask bitmap goes with line animations and the cached bitmap with everything
     * else. For a non-line base type that has a transition, the currently running type decides
     * instead.
     */
    private fun pickBitmap(): Bitmap? {
        val anim = animation!!
        return if (!anim.type.isLineAnimation && anim.hasTransition()) {
            if (anim.currentAnimationType.isLineAnimation) {
                maskBitmap
            } else {
                cachedBitmap
            }
        } else if (anim.type.isLineAnimation) {
            maskBitmap
        } else {
            cachedBitmap
        }
    }

    /**
     * Uses the same static and finished tests as draw, drawing the mask unchanged at the origin.
     * Only a running animation hands the mask, progress and visibleBounds to the effect. There is
     * no separate -1 progress case here.
     */
    fun drawMask(canvas: Canvas, mask: Bitmap, paint: Paint) {
        val anim = animation
        if (!isActive || anim == null || !anim.hasEffect()) {
            canvas.drawBitmap(mask, 0f, 0f, paint)
        } else if (anim.progress == 1f && !anim.hasTransition()) {
            canvas.drawBitmap(mask, 0f, 0f, paint)
        } else {
            anim.effect.drawMask(mask, anim.progress, canvas, visibleBounds, paint)
        }
    }

    /**
     * Builds the saved JSON in page units by dividing layer pixels by ratio = width / pageWidth.
     * With a layer width of 540 and a page width of 1080, the ratio is 0.5, so a textRect.left of
     * 100 is saved as x1 200. x2 and y2 add the layout's width and height to x1 and y1 without
     * dividing.
     */
    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val o = JsonObject()
        val cookie = component.cookie
        val font = StudioLib.getProjectConfig().getFontById(component.fontId)
            ?: StudioLib.getProjectConfig().getDefaultFont()
        // fontId is written only for fonts with pack > 0; otherwise only the file name is saved.
        // The font falls back to the default font when the id is unknown.
        val hasExternalFont = font.pack > 0

        val ratio = width / pageWidth.toFloat()
        val layout = component.createStaticLayout(ratio)

        val clipBounds = component.textRect
        val x1: Float = clipBounds.left / ratio
        val y1: Float = clipBounds.top / ratio
        val x2: Float = x1 + layout.width
        val y2: Float = y1 + layout.height

        if (hasExternalFont) {
            o.addProperty("fontId", component.fontId)
        }

        o.addProperty("font", font.fileName)
        o.addProperty("text", cookie.text)
        // %X prints the int as unsigned hex, so -65536 becomes "#FFFF0000".
        o.addProperty("color", "#" + String.format("%X", cookie.colorIndex))
        o.addProperty("colorAlpha", cookie.textColorAlpha)
        o.addProperty("x1", x1)
        o.addProperty("y1", y1)
        o.addProperty("x2", x2)
        o.addProperty("y2", y2)
        o.addProperty("font_size", component.letterScale / ratio)
        o.addProperty("angle", cookie.angle)

        // 0 and 1 are the ordinals of ALIGN_NORMAL and ALIGN_OPPOSITE, the values createTextCookie
        // stores, so the saved words round-trip back to the same alignment.
        val alignment = when (cookie.alignment) {
            0 -> "left"
            1 -> "right"
            else -> "center"
        }
        o.addProperty("alignment", alignment)

        val shapeType = component.shapeType
        // The shape and background keys are written only when a shape is set.
        if (shapeType != DrawFigureBgHelper.ShapeType.NONE) {
            o.addProperty("shapeType", shapeType.ordinal)
            o.addProperty("backgroundColor", component.gravity)
            o.addProperty("backgroundColorAlpha", component.opacity)
        }
        o.addProperty("letterSpacing", cookie.letterSpacing)
        o.addProperty("lineSpacing", cookie.lineSpacing)
        // The uuid is written only for editor saves, while layerIndex is always written.
        if (isForEditor) {
            o.addProperty("uuid", (style as StyleText).uuid.toString())
        }
        o.addProperty("layerIndex", (style as StyleText).layerIndex)

        o.addProperty("borderSize", component.startSize)
        o.addProperty("borderColor", component.textLength)
        o.addProperty("borderColorAlpha", component.fillAlpha)

        o.addProperty("shadowAlpha", component.textAlpha)
        o.addProperty("shadowColor", component.fillColor)
        o.addProperty("shadowRadius", component.shadowBlur)
        o.addProperty("shadowDistance", component.shadowDistance)
        o.addProperty("shadowAngle", component.lineWidth)

        o.addProperty("isTouchable", isOffsetApplied)
        o.addProperty("isTextWidthFixed", component.isSpaced)

        // These two counts come from the layout built at the current ratio. createTextCookie reads
        // lineCount back to refit the text to the same number of lines.
        o.addProperty("lineCount", layout.lineCount)
        o.addProperty("maxLineWidthIndex", layout.findWidestLineIndex())

        o.addProperty("isTextForList", component.isPressed)
        o.addProperty("isTextCellSelected", component.isMoving)

        val anim = animation
        if (anim != null)
            // The animation is serialized with the shared Gson instance only when one is attached.
            o.add("animation", GsonProvider.getGson().toJsonTree(anim))
        return o
    }

    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        // The entry gets a copy of the style, so later edits to the live style do not change it,
        // plus the current isDrawn flag and the cookie from getCookie.
        return TextHistoryItem(event, (style as StyleText).copy(), isDrawn, getCookie())
    }

    override val rect: RectF
        get() {
            // The component's style-data bounds take priority, and textRect is used only when they
            // are null.
            val bounds = component.styleData?.bounds
            if (bounds != null) {
                return bounds
            }
            return component.textRect
        }

    /**
     * Before returning, writes the layer's animation and interval, and for the poster TextCookie
     * its uuid as well, onto the object that component.cookie returns. Callers such as
     * createHistoryItem therefore get a cookie that carries the layer's animation state.
     */
    override fun getCookie(withLastOffset: Boolean): C {
        return component.cookie.apply {
            if (this is TextCookie) {
                uuid = (style as StyleText).uuid
                animation = this@StyleTextLayer.animation
                interval = this@StyleTextLayer.interval
            } else if (this is com.ixlevia.photostudio.data.TextCookie) {
                interval = this@StyleTextLayer.interval
                animation = this@StyleTextLayer.animation
            }
        }
    }

    override val rawBounds: RectF
        get() = component.textBounds2

    val textComponent: BaseTextComponent<C>
        get() = component

    fun isExclusive(): Boolean = exclusive

    // Raw bounds extended by the component's relative offsets
    override val visibleBounds: RectF
        get() {
            // Offsets are fractions of the raw size, and each one only pushes the edge on its own
            // side outward. With raw bounds (0, 0, 200, 100), offsetX -0.5 moves left to -100 and
            // offsetY 0.2 moves bottom to 120.
            val clone = RectF(rawBounds)

            val offsetX = component.offsetX
            val offsetY = component.offsetY

            if (offsetX < 0) clone.left -= abs(offsetX) * clone.width()
            if (offsetX > 0) clone.right += offsetX * clone.width()
            if (offsetY < 0) clone.top -= abs(offsetY) * clone.height()
            if (offsetY > 0) clone.bottom += offsetY * clone.height()
            return clone
        }

    /**
     * Passed to AnimationDrawer as the callback that draws each frame's text content.
     */
    private fun drawComponent(c: Canvas) {
        component.drawContent(c)
    }

    /**
     * The !! requires a non-null animation, which draw guarantees before calling this. The
     * background is drawn once and then disabled, and draw re-enables it after the frame.
     */
    private fun drawTextComponent(canvas: Canvas) {
        if ((component as? TextEditorComponent)?.hasBackground() == true &&
            hasTextAnimation(animation!!)
        ) {
            (component as TextEditorComponent).drawBackground(canvas)
            (component as TextEditorComponent).setDrawBackground(false)
        }
    }

    companion object {
        /**
         * The toast is built from the app context, so it can be posted from code that has no
         * Context of its own.
         */
        private fun showWrongBoundsToast(text: StyleText, rect: RectF) {
            val context = StudioLib.getAppContext()
            AppToast.showMessage(
                context,
                "Wrong text bounds ${text.text}: $rect",
                duration = AppToast.Duration.LONG
            )
        }

        /**
         * Scales the saved bounds from the standard size to width × height and resolves the font.
         * It then sizes the paint and repeatedly rebuilds a StaticLayout until its line count and
         * height match the saved data. Positions, layout size and text size are returned as
         * fractions of width and height.
         */
        fun createTextCookie(styleText: StyleText, width: Int, height: Int,
                             standardWidth: Int, standardHeight: Int): TextCookie {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            var foundFontId = styleText.fontId
            // A lookup that throws is treated as a missing font. The name-based lookup then
            // replaces foundFontId even when it finds nothing and the default font is used, so the
            // cookie carries the name-based id.
            val existingFont = try {
                StudioLib.getProjectConfig().getFontById(foundFontId)
            } catch (e: Exception) {
                null
            }

            val font = if (existingFont == null) {
                foundFontId = StudioLib.getProjectConfig().getCategoryIdByName(styleText.fontName)
                StudioLib.getProjectConfig().getFontById(foundFontId) ?: StudioLib.getProjectConfig().getDefaultFont()
            } else {
                existingFont
            }

            val typeface = font?.typeface ?: Typeface.DEFAULT
            val textString = styleText.text

            // A stored count of 0 means the count comes from the explicit newlines, so "a\nb"
            // gives 2 and an empty string gives 1.
            val lineCount = if (styleText.lineCount != 0) styleText.lineCount else textString.split("\n").size
            val textBounds = RectF(styleText.x1, styleText.y1, styleText.x2, styleText.y2)

            // Bounds with no area but non-empty text are reported, then replaced with a 100 × 100
            // box before scaling, so the layout below gets a positive width.
            if (textBounds.isEmpty && textString.isNotEmpty()) {
                if (AppConstants.isProVersion) {
                    // The rect is copied because textBounds is reset below before the posted toast
                    // runs on the main thread.
                    val rect = RectF(textBounds)
                    Handler(Looper.getMainLooper()).post {
                        showWrongBoundsToast(styleText, rect)
                    }
                }
                Logger.log("Wrong text bounds ${styleText.text}: $textBounds")
                textBounds.set(0f, 0f, 100f, 100f)
            }
            // A zero standard size leaves that axis unscaled. Otherwise, for example, a width of
            // 1080 over a standard width of 540 scales x by 2.
            val scaleX = if (standardWidth == 0) 1.0f else width / standardWidth.toFloat()
            val scaleY = if (standardHeight == 0) 1.0f else height / standardHeight.toFloat()

            textBounds.left *= scaleX
            textBounds.right *= scaleX
            textBounds.top *= scaleY
            textBounds.bottom *= scaleY

            // The scaled box height is kept as the target that the line-spacing loop grows toward.
            val originalHeight = textBounds.height()
            val alignment = when (styleText.alignment) {
                "left" -> Layout.Alignment.ALIGN_NORMAL
                "right" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_CENTER
            }
            paint.letterSpacing = styleText.letterSpacing
            paint.typeface = typeface
            // Without a stored font size, each line gets an equal share of the scaled height, so
            // 300 px over 3 lines gives a size of 100.
            paint.textSize = if (styleText.fontSize == StyleText.NO_FONT_SIZE_VALUE) {
                textBounds.height() / lineCount
            } else {
                styleText.fontSize * scaleY
            }

            // A NaN width rebuilds the missing x edge from the widest measured line, writing it
            // back into styleText. With x1 NaN, x2 500 and a widest line of 120, x1 becomes 380.
            // When both are NaN, the range becomes 0..120.
            val isWidthNaN = textBounds.width().isNaN()
            var bwidth = if (isWidthNaN) {
                LogFacade.log("style text ${styleText.text}, x1 ${styleText.x1}, x2 ${styleText.x2}")
                LogFacade.log("text bounds $textBounds")
                LogFacade.logException(Exception("TextBounds with NaN"))
                val maxWidth = TextMeasureUtils.measureMaxLineWidth(textString, paint).toInt()
                if (styleText.x1.isNaN() && !styleText.x2.isNaN()) {
                    styleText.x1 = styleText.x2 - maxWidth
                } else if (!styleText.x1.isNaN() && styleText.x2.isNaN()) {
                    styleText.x2 = styleText.x1 + maxWidth
                } else {
                    styleText.x1 = 0f
                    styleText.x2 = maxWidth.toFloat()
                }
                textBounds.left = styleText.x1 * scaleX
                textBounds.right = styleText.x2 * scaleX
                maxWidth
            } else {
                textBounds.width().toInt()
            }

            // Wrapped at the current width. It supplies the line count for the default spacing and
            // the line breaks when no line count is stored.
            val nativeLayout = StaticLayout.Builder.obtain(
                textString,
                0,
                textString.length,
                paint,
                bwidth
            )
                .setAlignment(alignment)
                .setIncludePad(false)
                .build()

            var realLineSpacing = styleText.lineSpacing

            // -1 means automatic spacing: a multiplier of 1 when both the stored and the wrapped
            // text have one line, and 0.3 otherwise.
            if (styleText.lineSpacing == -1f) {
                realLineSpacing = if (lineCount == 1 && nativeLayout.lineCount == 1) {
                    1f
                } else {
                    0.3f
                }
            }

            val lineSpacing = realLineSpacing
            // With a stored line count, the text is laid out again in unscaled standard units,
            // adjusted by fitWidthToLineCount for that count. Its widest line, measured with the
            // scaled paint, replaces bwidth unless the text is for a list. If no lines come back,
            // bwidth is kept.
            val termLines = if (styleText.lineCount <= 0) {
                nativeLayout.lineTexts
            } else {
                val rectWidth = styleText.x2 - styleText.x1
                val comparePaint = TextPaint(paint)
                comparePaint.textSize = if (styleText.fontSize == StyleText.NO_FONT_SIZE_VALUE) {
                    (styleText.y2 - styleText.y1) / lineCount
                } else {
                    styleText.fontSize
                }
                val emptyLayout = StaticLayout.Builder.obtain(
                    textString, 0, textString.length,
                    comparePaint, rectWidth.toInt()
                )
                    .setAlignment(alignment)
                    .setIncludePad(false)
                    .setLineSpacing(0f, realLineSpacing)
                    .build()

                val lines = emptyLayout.fitWidthToLineCount(lineCount).lineTexts
                val maxWidth = lines.maxOfOrNull { TextMeasureUtils.measureMaxLineWidth(it, paint).toInt() } ?: bwidth
                if (bwidth != maxWidth && !styleText.isTextForList) {
                    bwidth = maxWidth
                }
                lines
            }

            // Built at the final wrap width and then passed through layoutToMatchLines, so the
            // result follows the breaks chosen in termLines.
            var layout = StaticLayout.Builder.obtain(
                textString,
                0,
                textString.length,
                paint,
                bwidth
            )
                .setAlignment(alignment)
                .setLineSpacing(0f, lineSpacing)
                .setIncludePad(false)
                .build()
                .layoutToMatchLines(termLines)

            var targetWidth = layout.width

            if (textString.isNotEmpty()) {
                // Narrow the layout until it wraps into the expected number of lines
                if (isWidthNaN && lineCount > layout.lineCount) {
                    var modifiedWidth = targetWidth
                    var widthLineCount = layout.lineCount
                    while (widthLineCount != lineCount && modifiedWidth > 0) {
                        modifiedWidth--
                        val trialLayout = StaticLayout.Builder.obtain(
                            textString,
                            0,
                            textString.length,
                            paint,
                            modifiedWidth
                        )
                            .setAlignment(alignment)
                            .setLineSpacing(0f, lineSpacing)
                            .setIncludePad(false)
                            .build()
                        widthLineCount = trialLayout.lineCount
                    }
                    if (modifiedWidth > 0) {
                        layout = StaticLayout.Builder.obtain(
                            textString,
                            0,
                            textString.length,
                            paint,
                            modifiedWidth
                        )
                            .setAlignment(alignment)
                            .setLineSpacing(0f, lineSpacing)
                            .setIncludePad(false)
                            .build()
                        targetWidth = modifiedWidth
                    }
                }
                // Shrink the text size until the line count matches
                if (lineCount < layout.lineCount) {
                    while (layout.lineCount > maxOf(lineCount, textString.split("\n").size)) {
                        paint.textSize -= 0.01f
                        layout = StaticLayout.Builder.obtain(
                            textString,
                            0,
                            textString.length,
                            paint,
                            targetWidth
                        )
                            .setAlignment(alignment)
                            .setLineSpacing(0f, lineSpacing)
                            .setIncludePad(false)
                            .build()
                    }
                }
                // Grow the line spacing (up to 1.3) to fill the original height
                if (lineCount > 1 && layout.height < originalHeight && styleText.lineSpacing == -1f) {
                    while (layout.height < originalHeight && realLineSpacing < 1.3f) {
                        realLineSpacing += 0.005f
                        if (realLineSpacing > 1.3f) {
                            realLineSpacing = 1.3f
                        }
                        layout = StaticLayout.Builder.obtain(
                            textString, 0, textString.length,
                            paint, targetWidth
                        )
                            .setAlignment(alignment)
                            .setLineSpacing(0f, realLineSpacing)
                            .setIncludePad(false)
                            .build()
                    }
                }
            }

            val color = ColorUtils.parseColorOrZero(styleText.color)
            // A colorAlpha of 255 takes the alpha from the parsed color, so a color with alpha
            // 0x80 yields 128. Any other value overrides it.
            val alpha = if (styleText.colorAlpha == 255) Color.alpha(color) else styleText.colorAlpha
            // Left and top are divided by width and height, as are the layout size and the text
            // size. The last positional value is the layout's width-to-height ratio.
            // alignment.ordinal is 0, 1 or 2, matching the keys toJson writes.
            return TextCookie(
                styleText.text,
                textBounds.left / width.toDouble(),
                textBounds.top / height.toDouble(),
                layout.width / width.toDouble(),
                layout.height / height.toDouble(),
                styleText.angle,
                paint.textSize / height.toDouble(),
                foundFontId,
                layout.lineCount,
                realLineSpacing,
                styleText.letterSpacing,
                color,
                alpha,
                alignment.ordinal,
                styleText.shapeType,
                styleText.backgroundColor,
                styleText.backgroundColorAlpha,
                styleText.borderColor,
                styleText.borderColorAlpha,
                styleText.borderSize,
                styleText.shadowRadius,
                styleText.shadowAlpha,
                styleText.shadowColor,
                styleText.shadowAngle,
                styleText.shadowDistance,
                standardWidth,
                standardHeight,
                styleText.uuid,
                styleText.isTextWidthFixed,
                layout.width.toFloat() / layout.height,
                styleText.maxLineWidthIndex,
                isTextForList = styleText.isTextForList,
                isTextCellSelected = styleText.isTextCellSelected
            )
        }

        /**
         * Unlike createTextCookie, this uses one uniform scale for both axes and counts lines only
         * by newlines. It wraps at the widest measured line and anchors the text at the first
         * corner of its bounds rotated by the style angle.
         */
        fun createPhotoTextCookie(styleText: StyleText, width: Int, height: Int,
                                  standardWidth: Int, standardHeight: Int): com.ixlevia.photostudio.data.TextCookie {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            var fontId = styleText.fontId
            // A fontId of -1 falls back to a lookup by font name, and then to the default font.
            if (fontId == -1) {
                fontId = StudioLib.getProjectConfig().getCategoryIdByName(styleText.fontName)
            }
            val font = StudioLib.getProjectConfig().getFontById(fontId)
                ?: StudioLib.getProjectConfig().getDefaultFont()

            val typeface = font?.typeface ?: Typeface.DEFAULT

            val textStr = styleText.text
            val lineCount = textStr.split("\n").size
            val textBounds = RectF(styleText.x1, styleText.y1, styleText.x2, styleText.y2)

            // Empty bounds are only logged here; no replacement box is set.
            if (textBounds.isEmpty) {
                Logger.log("Wrong text bounds ${styleText.text}: $textBounds")
            }
            // The smaller axis ratio wins. A 1080 × 1920 target over a 540 × 1080 standard gives
            // min(2, 1.78) ≈ 1.78, so the box keeps its proportions.
            val scaleRatio =
                min(width / standardWidth.toFloat(), height / standardHeight.toFloat())
            textBounds.left *= scaleRatio
            textBounds.right *= scaleRatio
            textBounds.top *= scaleRatio
            textBounds.bottom *= scaleRatio
            val originalWidth = textBounds.width()
            val originalHeight = textBounds.height()
            // The bounds are rotated about their centre, and the first x,y pair of the rotated
            // points becomes the base position as a fraction of width and height.
            val polygon = TransformedPolygon().apply {
                setRect(textBounds)
                setPivot(textBounds.centerX(), textBounds.centerY())
                rotate(styleText.angle)
            }
            val baseX = polygon.points[0] / width
            val baseY = polygon.points[1] / height
            val alignmentIndex = when (styleText.alignment) {
                "left" -> 0
                "right" -> 1
                else -> 2
            }
            // The index order 0, 1, 2 selects ALIGN_NORMAL, ALIGN_OPPOSITE and ALIGN_CENTER.
            val alignment = Layout.Alignment.values()[alignmentIndex]

            paint.letterSpacing = styleText.letterSpacing
            paint.typeface = typeface
            // Bounds with zero width fall back to the default font size instead of scaling the
            // stored size.
            if (originalWidth == 0f) {
                paint.textSize = StyleText.DEFAULT_FONT_SIZE
            } else {
                paint.textSize = styleText.fontSize * scaleRatio
            }

            var lineSpacing = if (lineCount == 1) 1.0f else 0.3f

            // The widest measured line is used as the wrap width for every layout built below.
            val textWidth = TextMeasureUtils.measureMaxLineWidth(textStr, paint).toInt()

            var layout = StaticLayout.Builder.obtain(
                textStr,
                0,
                textStr.length,
                paint,
                textWidth
            )
                .setAlignment(alignment)
                .setLineSpacing(0f, lineSpacing)
                .setIncludePad(false)
                .build()

            // Grow the line spacing (up to 1.3) to fill the original height, then step back once
            if (lineCount > 1 && layout.height < originalHeight) {
                // Each pass tries 0.01 more spacing and stops before going past 1.3. lineSpacing
                // holds the last value that was built.
                while (layout.height < originalHeight) {
                    val nextSpacing = lineSpacing + 0.01f
                    if (nextSpacing > 1.3f) {
                        break
                    }
                    layout = StaticLayout.Builder.obtain(
                        textStr,
                        0,
                        textStr.length,
                        paint,
                        textWidth
                    )
                        .setAlignment(alignment)
                        .setLineSpacing(0f, nextSpacing)
                        .setIncludePad(false)
                        .build()
                    lineSpacing = nextSpacing
                }
                // The saved spacing is one step below the value the final layout was built with.
                // If 0.35 first reaches the height, 0.34 is stored.
                lineSpacing -= 0.01f
            }

            val color = ColorUtils.parseColorOrZero(styleText.color)
            // Text size and layout size are stored as fractions of height and width, and the box's
            // unrotated left and top as fractions too. Most remaining positional arguments are
            // literal defaults.
            return com.ixlevia.photostudio.data.TextCookie(
                paint.textSize / height.toFloat(),
                baseX,
                baseY,
                styleText.angle,
                textStr,
                layout.width / width.toFloat(),
                layout.height / height.toFloat(),
                lineCount,
                typeface,
                color,
                alignment,
                0f,
                0,
                Color.WHITE,
                255,
                Color.WHITE,
                255,
                0f,
                0f,
                0,
                0,
                0,
                DrawFigureBgHelper.ShapeType.NONE,
                DrawFigureBgHelper.DrawType.COLOR,
                Color.WHITE,
                0,
                0,
                0,
                0f,
                BaseTextComponent.DEFAULT_PADDING / width.toFloat(),
                textBounds.left / width,
                textBounds.top / height,
                0f,
                0f,
                styleText.colorAlpha,
                0,
                0f,
                0,
                0,
                lineSpacing,
                0,
                0,
                0,
                0,
                0f,
                0,
                0,
                0f,
                false,
                false,
                null,
                height,
                width,
                -1,
                -1,
                0f,
                0f,
                1f,
                1f
            ).apply {
                // These values are not among the constructor arguments, so they are set on the new
                // cookie afterwards.
                this.fontId = fontId
                this.letterSpacingMultiplier = styleText.letterSpacing
                this.isTextCellSelected = styleText.isTextCellSelected
            }
        }

        // True if any of the animation's types animates the text itself
        fun hasTextAnimation(animation: Animation): Boolean {
            // Checks the main, start and end types. A type counts when it is flagged as a text
            // animation or its effect is a StretchZoomTransition or SlideEffect. renderBitmap and
            // drawTextComponent use this to decide whether the background is drawn apart from the
            // text.
            return listOf(animation.type, animation.startAnimationType, animation.endAnimationType).any {
                it.isTextAnimation || it.effect is StretchZoomTransition || it.effect is SlideEffect
            }
        }
    }
}

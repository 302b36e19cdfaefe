/*
 * A text layer on a poster page that hands touch, drawing, moving and sizing to a
 * BaseTextComponent and keeps the layer's lock, selection, animation and offset state around it.
 * Edits reach the component through applyCookie and come back out through getCookie, which also
 * feeds history items and undo. toJsonObject writes the component's state to JSON, scaled to
 * standardSize relative to the current page width. The companion factory turns a StyleText, given
 * in standard-size coordinates, into either a legacy or a current text cookie. Both factory paths
 * scale the bounds, lay the text out with StaticLayout and normalise positions and sizes to the
 * target width and height.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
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
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.TextTransform
import com.ixlevia.photostudio.utils.DebugFlags
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.TextMeasure
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.TextHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.AnimationJsonHelper
import com.ixlevia.posters.utils.ColorUtils
import cd.AnimationDrawer
import logging.Logger
import kotlin.math.min
import app.context.StudioLib as AppContextHolder

class LayerText<C: BaseTextCookie> (
    context: Context,
    private var component: BaseTextComponent<C>,
    styleItem: StyleText,
    width: Int,
    height: Int,
    private var pageWidth: Int,
    private var pageHeight: Int
) : BaseElement<StyleText, C>(context, styleItem, width, height) {

    private var rotated = false
    private var singleTouch = false

    private var selected = false
    override fun isSelected() = selected

    init {
        // The animation comes only from the style item here; applyCookie can replace it later.
        styleItem.animation?.let { animation = Animation(it) }
    }

    override fun onRelease() {
    }

    /**
     * A touch-down is claimed only when the event hits the component.
     */
    override fun onTouchDown(event: MotionEvent) = component.hitTest(event)

    /**
     * While the component is move-locked, moves are not forwarded and the event is reported as
     * unhandled.
     */
    override fun onTouchMove(event: MotionEvent) = if (!component.moveLocked) {
        component.onMove(event)
    } else {
        false
    }

    private var locked = false
    override var isLocked: Boolean
        get() = locked
        set(value) {
            locked = value
            // Keeps the component's own movability as the inverse of the layer lock, so a locked
            // layer cannot be dragged.
            component.setMovable(!locked)
        }

    /**
     * Short-circuit order: the quick menu is tried only under the rotate-and-scale lock, and the
     * hit test runs only if the menu was shown.
     */
    override fun onTouchUp(event: MotionEvent) = isRotateNScaleLock && showQuickMenu() && component.hitTest(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A locked layer never reports the event as handled, so the caller does not treat it as
        // the start of an edit.
        return if (isLocked) {
            // a locked layer only shows the quick menu
            if (event.action != MotionEvent.ACTION_MOVE && component.onTouchEvent(event)) {
                showQuickMenu()
            }
            false
        } else {
            // With the rotate-and-scale lock, the quick menu is tried before the component sees
            // the event. Without that lock, the component is asked first and the menu opens only
            // if it accepted the event.
            if (isRotateNScaleLock) {
                if (singleTouch) {
                    // In single-touch mode, the event reaches the component only once the quick
                    // menu has been shown, and it then counts as handled whatever the component
                    // returns.
                    if (!showQuickMenu()) {
                        return false
                    }
                    component.onTouchEvent(event)
                    return true
                }
                return showQuickMenu() && component.onTouchEvent(event)
            }
            component.onTouchEvent(event) && showQuickMenu()
        }
    }

    fun isSingleTouch() = singleTouch

    override fun setSelected(value: Boolean) {
        selected = value
        component.setSelected(value)
    }

    override fun getComponent(): LayerComponent = component

    /**
     * Animation is considered only while drawAlpha is set. A progress of 1 means the animation has
     * finished, so the layer is drawn normally.
     */
    override fun draw(canvas: Canvas) {
        if (drawAlpha) {
            animation?.let { animation ->
                if (animation.type != AnimationType.NONE && animation.progress != 1f) {
                    // A progress of -1 skips drawing the layer for this frame.
                    if (animation.progress == -1f) {
                        return
                    }
                    // The animation drawer gets the text bounds and angle and paints the text
                    // through the callback, so it can transform the canvas before the text is
                    // drawn.
                    AnimationDrawer.draw(
                        animation,
                        animation.progress,
                        canvas,
                        textBounds,
                        angle
                    ) { animCanvas: Canvas -> getTextComponent().draw(animCanvas) }
                    return
                }
            }
        }

        (component as? TextComponent)?.drawContent(canvas, shadowAlpha, borderAlpha) ?: component.draw(canvas)
    }

    override fun drawSelection(canvas: Canvas) {
        if (isSelected()) {
            component.drawSelection(canvas)
        }
    }

    override fun moveBy(dx: Float, dy: Float) {
        component.moveBy(dx, dy)
    }

    override fun updateSize(left: Int, top: Int, width: Int, height: Int) {
        // The page size fields take the new width and height, which toJsonObject later uses as the
        // divisor of its scale factor.
        super.updateSize(left, top, width, height)
        pageWidth = width
        pageHeight = height
        component.setPageWidth(pageWidth)
        component.setPageHeight(pageHeight)
        component.setPageLeft(left)
        component.setPageTop(top)
    }

    fun rotate90() {
        // an angle that is not a multiple of 90 is reset to 0 first
        if (component.angle % 90f != 0f) {
            component.setAngle(0f, true)
        }
        component.setAngle((component.angle + 90) % 360, true)
    }

    override fun toJsonObject(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val obj = JsonObject()
        val cookie: C = component.getCookie()
        var ft = AppContextHolder.getFontManager().getFontById(component.fontId)
        if (ft == null) {
            ft = AppContextHolder.getFontManager().getDefaultFont()
        }
        // Converts on-screen sizes back to the standard page width. Example: standardSize 1080 on
        // a 540-pixel page gives 2, so a 20-pixel text size is written as 40.
        val scaleFactor = standardSize.toFloat() / pageWidth
        val bounds = component.getScaledBounds(scaleFactor)
        // The font id is written only for fonts from a pack (packId above 0), but the font name is
        // always written. A font id that isn't found falls back to the default font.
        if (ft.packId > 0) {
            obj.addProperty("fontId", component.fontId)
        }
        obj.addProperty("font", ft.name)
        obj.addProperty("text", cookie.text)
        // Java's %X prints a negative Int as its unsigned hex value, so opaque red is written as
        // "#FFFF0000" with no zero padding.
        val tmpColor = String.format("#%X", cookie.textColor)
        obj.addProperty("color", tmpColor)
        obj.addProperty("colorAlpha", cookie.textColorAlpha)
        obj.addProperty("x1", bounds.left)
        obj.addProperty("y1", bounds.top)
        obj.addProperty("x2", bounds.right)
        obj.addProperty("y2", bounds.bottom)
        obj.addProperty("font_size", component.textSize * scaleFactor)
        obj.addProperty("angle", cookie.angle)
        // Any alignment other than normal or opposite, including center, is written as "center".
        val align = when (cookie.alignment) {
            Layout.Alignment.ALIGN_NORMAL.ordinal -> "left"
            Layout.Alignment.ALIGN_OPPOSITE.ordinal -> "right"
            else -> "center"
        }
        obj.addProperty("alignment", align)
        // Background shape fields are written only when a shape is set.
        if (component.shapeType != DrawFigureBgHelper.ShapeType.NONE) {
            obj.addProperty("shapeType", component.shapeType.ordinal)
            obj.addProperty("backgroundColor", component.backgroundColor)
            obj.addProperty("backgroundColorAlpha", component.backgroundAlpha)
        }
        obj.addProperty("letterSpacing", cookie.letterSpacing)
        // The uuid is written only for editor output, while the layer index is always written.
        if (isForEditor) {
            obj.addProperty("uuid", styleElement.uuid.toString())
        }
        obj.addProperty("layerIndex", styleElement.layerIndex)
        obj.addProperty("borderSize", component.borderSize)
        obj.addProperty("borderColor", component.borderColor)
        obj.addProperty("borderColorAlpha", component.borderAlpha)
        obj.addProperty("shadowAlpha", component.shadowAlpha)
        obj.addProperty("shadowColor", component.shadowColor)
        obj.addProperty("shadowRadius", component.shadowRadius)
        obj.addProperty("shadowDistance", component.getShadowDistance())
        obj.addProperty("shadowAngle", component.getShadowAngle())
        obj.addProperty("isTouchable", isTouchable)
        // The animation is serialised through the helper's own Gson instance and is left out when
        // the layer has none.
        animation?.let { animation ->
            obj.add("animation", AnimationJsonHelper.getGson().toJsonTree(animation))
        }
        return obj
    }

    override fun getCookie(withLastOffset: Boolean): C {
        val textCookie = component.getCookie()
        // The layer's uuid, animation and offset are set on the object the component returns, so
        // the cookie carries layer state as well as text state. The legacy cookie type gets no
        // uuid.
        if (textCookie is TextCookie) with(textCookie) {
            emptyUUID = this@LayerText.styleElement.uuid
            animation = this@LayerText.animation
            offset = this@LayerText.offset
        } else if (textCookie is com.ixlevia.photostudio.data.TextCookie) with(textCookie) {
            offset = this@LayerText.offset
            animation = this@LayerText.animation
        }
        return textCookie
    }

    override val bounds: RectF
        get() = component.transform?.getRect() ?: component.textBounds

    override val textBounds: RectF
        get() = component.getTextBounds()

    fun getTextComponent(): BaseTextComponent<C> = component

    fun getRotated() = rotated

    fun setRotated(rotated: Boolean) {
        this.rotated = rotated
    }

    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        // The history item stores a copy of the style element together with the current cookie and
        // selection.
        return TextHistoryItem(event, styleElement.copy(), isSelected(), getCookie())
    }

    override fun restoreFromHistory(item: BaseStyleHistoryItem?) {
        // Items from another layer, or of another history type, are ignored.
        if (item is TextHistoryItem && item.styleItem.uuid == styleElement.uuid) {
            applyCookie(item.cookie)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun applyCookie(cookie: Any) {
        when (cookie) {
            is TextCookie -> {
                // A current cookie stores animation data that is wrapped in a new Animation, while
                // the legacy cookie holds an Animation that is assigned as is.
                animation = cookie.animation?.let { Animation(it) }
                offset = cookie.offset
            }
            is com.ixlevia.photostudio.data.TextCookie -> {
                offset = cookie.offset
                animation = cookie.animation
            }
        }
        // The cookie is then handed to the component in every case, through an unchecked cast to
        // the layer's cookie type.
        component.applyCookie(cookie as C)
    }

    companion object CookieFactory {

        private fun showWrongBoundsToast(styleText: StyleText, rectCopy: RectF) {
            val context = AppContextHolder.getContext()
            // Toast text shows the style's text and the bounds as they were before any fallback.
            AppToast.show(context, "Wrong text bounds ${styleText.text}: $rectCopy", duration = AppToast.Duration.LONG)
        }

        fun createLegacyCookie(styleText: StyleText, width: Int, height: Int,
                             standardWidth: Int, standardHeight: Int): com.ixlevia.photostudio.data.TextCookie
        {
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            var resFontId = styleText.fontId
            // A font id of -1 means no id was stored, so the id is looked up from the font name.
            if (resFontId == -1) {
                resFontId = AppContextHolder.getFontManager().getCategoryIdByName(styleText.fontName)
            }

            val font = AppContextHolder.getFontManager().getFontById(resFontId) ?: AppContextHolder.getFontManager().getDefaultFont()
            val typeface = font?.typeface  ?: Typeface.DEFAULT

            val text = styleText.text
            val linesCount = text.split("\n").size
            val textBounds = RectF(styleText.x1, styleText.y1, styleText.x2, styleText.y2)
            if (textBounds.isEmpty) {
                Logger.i("Wrong text bounds ${styleText.text}: $textBounds")
            }
            val widthFp = width.toFloat()
            val heightFp = height.toFloat()
            val scaleX = widthFp / standardWidth
            val scaleY = heightFp / standardHeight
            // Uses the smaller of the two axis scales so the text keeps its proportions. Example:
            // standard 1080×1920 on 540×1000 gives 0.5 and 0.52, so 0.5 is used and an edge at 300
            // moves to 150.
            val scaleFactor = min(scaleX, scaleY)
            textBounds.left *= scaleFactor
            textBounds.right *= scaleFactor
            textBounds.top *= scaleFactor
            textBounds.bottom *= scaleFactor

            val textWidth = textBounds.width()
            val textHeight = textBounds.height()

            val textTransform = TextTransform()
            // The transform takes the scaled rectangle before padding, so its centre, and the
            // scX/scY derived from it, come from the unpadded bounds.
            textTransform.setRect(textBounds)
            textTransform.setCenter(textBounds.centerX(), textBounds.centerY())
            textTransform.setAngle(styleText.angle)
            val offset = BaseTextComponent.PADDING
            // A negative inset grows the bounds by PADDING on every side. Only the cookie's stored
            // left and top use this padded rectangle.
            textBounds.inset(-offset.toFloat(), -offset.toFloat())

            val scX = textTransform.getCenter()[0] / widthFp
            val scY = textTransform.getCenter()[1] / heightFp

            val alignment = when (styleText.alignment) {
                "left" -> Layout.Alignment.ALIGN_NORMAL
                "right" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_CENTER
            }

            val letterSpacing = styleText.letterSpacing
            textPaint.letterSpacing = letterSpacing
            textPaint.typeface = typeface
            // With zero-width bounds the font size is fixed at 100 instead of being scaled.
            if (textWidth == 0f) {
                textPaint.textSize = 100f
            } else {
                textPaint.textSize = styleText.fontSize * scaleFactor
            }
            // Multi-line text starts with tight line spacing, which the loop below can widen.
            var lineSpacingMultiplier = if (linesCount == 1) 1f else 0.3f
            // The layout is as wide as the measured text, so lines break only at the text's own
            // newlines unless the measurement comes out short.
            val widthInt = TextMeasure.measureWidth(text, textPaint).toInt()
            var textLayout = StaticLayout(text, textPaint, widthInt, alignment, lineSpacingMultiplier, 0f, false)
            // grow the line spacing until the layout fills the bounds height
            if (linesCount > 1 && textLayout.height < textHeight) {
                while (textLayout.height < textHeight) {
                    // Each pass adds 0.01 and rebuilds the layout, stopping once it reaches the
                    // bounds height or the next step would pass 1.3. Example: from 0.3 this allows
                    // at most about 100 steps.
                    if (lineSpacingMultiplier + 0.01f > 1.3f) {
                        break
                    }
                    lineSpacingMultiplier += 0.01f
                    textLayout = StaticLayout(text, textPaint, widthInt, alignment, lineSpacingMultiplier, 0f, false)
                }
                // After the loop the stored multiplier is stepped back by 0.01. The layout whose
                // size goes into the cookie is the last one built.
                lineSpacingMultiplier -= 0.01f
            }
            val textColor = ColorUtils.parseColor(styleText.color)
            val cookie = com.ixlevia.photostudio.data.TextCookie(
                textPaint.textSize / heightFp, // fontSize
                scX, // center point
                scY, // center point
                styleText.angle, // angle of inclination
                text, // text
                textLayout.width / widthFp, // max text width
                textLayout.height / heightFp, // max text height
                linesCount,
                typeface,
                textColor,
                alignment,
                0f,
                Color.TRANSPARENT,
                -1,
                255,
                -1,
                255,
                0f,
                0f,
                0,
                0,
                0,
                DrawFigureBgHelper.ShapeType.NONE,
                DrawFigureBgHelper.DrawType.COLOR,
                -1,
                0,
                0,
                0,
                0f,
                BaseTextComponent.PADDING / widthFp,
                textBounds.left/widthFp, textBounds.top/heightFp,
                0.0f,
                0.0f,
                styleText.colorAlpha, // text alpha
                0,
                0f,
                0,
                0,
                lineSpacingMultiplier, // lineSpacingMultiplier
                0,
                0,
                0,
                0,
                0f,
                0,
                0,
                0f, false,
                false, null,
                height, width,
                -1, -1,
                0f, 0f, 1f, 1f
            )
            // The font id resolved from the name, if any, is stored after construction along with
            // the letter spacing.
            cookie.setFontId(resFontId)
            cookie.setLetterSpacing(letterSpacing)
            return cookie
        }

        fun createTextCookie(styleText: StyleText, width: Int, height: Int, standardWidth: Int, standardHeight: Int): TextCookie {
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            var resFontId = styleText.fontId
            // Unlike the legacy path, the stored id is tried first, and the name lookup is used
            // only when that id is not found. The default font is the last fallback.
            var font = AppContextHolder.getFontManager().getFontById(resFontId)
            if (font == null) {
                resFontId = AppContextHolder.getFontManager().getCategoryIdByName(styleText.fontName)
                font = AppContextHolder.getFontManager().getFontById(resFontId) ?: AppContextHolder.getFontManager().getDefaultFont()
            }
            val typeface = font?.typeface ?: Typeface.DEFAULT

            val text = styleText.text
            val linesCount = text.split("\n").size
            val textBounds = RectF(styleText.x1, styleText.y1, styleText.x2, styleText.y2)
            // Empty bounds on empty text are accepted as they are. For non-empty text, an optional
            // toast is posted to the main thread's looper and the bounds fall back to a 100×100
            // square before scaling.
            if (textBounds.isEmpty && text.isNotEmpty()) {
                if (DebugFlags.monitorIllegalText) {
                    // The copy is taken before the bounds are overwritten, so the toast reports
                    // the rectangle that was read from the style.
                    val rectCopy = RectF(textBounds)
                    Handler(Looper.getMainLooper()).post { showWrongBoundsToast(styleText, rectCopy) }
                }
                Logger.i("Wrong text bounds ${styleText.text}: $textBounds")
                // fall back to fixed bounds
                textBounds.set(0f, 0f, 100f, 100f)
            }
            // Only the horizontal scale is used here, for all four edges and for the font size.
            // Example: standard width 1080 on 540 gives 0.5, so a 100×100 fallback becomes 50×50.
            val scaleX = width.toFloat() / standardWidth
            textBounds.left *= scaleX
            textBounds.right *= scaleX
            textBounds.top *= scaleX
            textBounds.bottom *= scaleX

            val textHeight = textBounds.height()

            val textTransform = TextTransform()
            textTransform.setRect(textBounds)
            textTransform.setCenter(textBounds.centerX(), textBounds.centerY())
            textTransform.setAngle(styleText.angle)

            // Indices 0, 1 and 2 pick ALIGN_NORMAL, ALIGN_OPPOSITE and ALIGN_CENTER from the
            // enum's declaration order.
            val alignment = Layout.Alignment.values()[when (styleText.alignment) {
                "left" -> 0
                "right" -> 1
                else -> 2
            }]
            val letterSpacing = styleText.letterSpacing
            textPaint.letterSpacing = letterSpacing
            textPaint.typeface = typeface
            textPaint.textSize = styleText.fontSize * scaleX
            var lineSpacingMultiplier = if (linesCount == 1) 1f else 0.3f
            val widthInt = TextMeasure.measureWidth(text, textPaint).toInt()
            var textLayout = StaticLayout(text, textPaint, widthInt, alignment, lineSpacingMultiplier, 0f, false)
            // grow the line spacing until the layout fills the bounds height
            if (text.isNotEmpty() && linesCount > 1 && textLayout.height < textHeight) {
                while (textLayout.height < textHeight) {
                    val nextMultiplier = lineSpacingMultiplier + 0.005f
                    if (nextMultiplier > 1.3f) {
                        break
                    }
                    textLayout = StaticLayout(text, textPaint, widthInt, alignment, nextMultiplier, 0f, false)
                    lineSpacingMultiplier = nextMultiplier
                }
                textLayout = StaticLayout(text, textPaint, widthInt, alignment, lineSpacingMultiplier, 0f, false)
            }
            val textColor = ColorUtils.parseColor(styleText.color)
            // A colorAlpha of 255 means the alpha comes from the parsed colour itself, so
            // "#80FF0000" keeps 0x80. Any other value overrides it.
            val textAlpha = if (styleText.colorAlpha == 255) Color.alpha(textColor) else styleText.colorAlpha
            // Left, width and font size are divided by the target width or height as doubles,
            // giving page-relative values. The standard size is kept so the cookie can be mapped
            // back.
            return TextCookie(
                text,
                textBounds.left / width.toDouble(), // left
                textBounds.top / height.toDouble(), // top
                textLayout.width / width.toDouble(), // bound width
                textLayout.height / height.toDouble(), // bound height
                styleText.angle, // angle of inclination
                textPaint.textSize / height.toDouble(), // fontSize
                resFontId,
                linesCount,
                lineSpacingMultiplier,
                letterSpacing,
                textColor,
                textAlpha,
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
                styleText.uuid
            )
        }
    }
}

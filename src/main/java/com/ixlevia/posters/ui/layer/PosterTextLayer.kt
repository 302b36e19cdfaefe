package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.Xfermode
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.view.MotionEvent
import app.context.StudioLib
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer
import com.ixlevia.photostudio.utils.TextCanvas
import com.ixlevia.photostudio.utils.extensions.toggleCaseState
import com.ixlevia.photostudio.visual.components.ExtendedStaticLayout
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.ui.view.StylePageLayout
import com.ixlevia.posters.utils.findWidestLineIndex
import com.ixlevia.posters.utils.fitTextToLines
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The poster text component that StyleTextLayer draws (the studio one is TextEditorComponent). The
 * cookie keeps the box as fractions of the layer and the text size as a fraction of its height.
 * Values sit in BaseTextComponent's fields as StyleTextLayer.toJson reads them: letterScale is the
 * text size, fitScale the angle, gravity/opacity the background color/alpha, startSize/textLength/
 * fillAlpha the border size/color/alpha, textAlpha/fillColor/shadowBlur the shadow alpha/color/
 * radius, isSpaced/isPressed/isMoving the fixed-width/list/cell-selected flags. layerId and
 * layerOrder are the layer size, shadowRadius and shadowDx the page size.
 */
class PosterTextLayer @JvmOverloads constructor(
    context: Context,
    width: Int,
    height: Int,
    pageWidth: Int,
    pageHeight: Int,
    private val stylePageLayout: StylePageLayout? = null
) : BaseTextComponent<TextCookie>(context, width, height, pageWidth, pageHeight), TextCanvas {

    private var fontIdValue = 0
    private var lineCountValue = 1

    // A box that came without a width (a new text) grows with its text instead of fitting the text to it.
    private var growsWithText = false
    private var shadowDistanceValue = 0f
    private var shadowAngleValue = 0f
    private var repeatedText: String? = null
    private var flipped = false
    private var layout: StaticLayout? = null
    private var cachedText: String? = null
    private val effectPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handleRadius = context.resources.displayMetrics.density * 24

    private var mode = NONE
    private var lastX = 0f
    private var lastY = 0f
    private var startDistance = 0f
    private var startAngle = 0f
    private var startRotation = 0f
    private var gestureSize = 0f

    init {
        textScale = 1f
        letterScale = DEFAULT_TEXT_SIZE / 2f
        strokeWidth = Color.BLACK
        typeface = Typeface.DEFAULT
        textWatcher = createTextWatcher()
    }

    private val layerWidth get() = layerId
    private val layerHeight get() = layerOrder

    /** Keeps the text that is drawn while it is edited elsewhere. */
    fun cacheText() {
        cachedText = text
    }

    private fun preparePaint(p: TextPaint, size: Float) {
        val underline = paint.isUnderlineText
        p.reset()
        p.isAntiAlias = true
        p.typeface = typeface
        p.textSize = size
        p.letterSpacing = letterSpacing
        p.isUnderlineText = underline
        p.color = strokeWidth
        p.alpha = bgAlpha
    }

    override fun createStaticLayout(maxWidth: Float): StaticLayout {
        // maxWidth is the ratio from layer pixels to page units (StyleTextLayer.toJson).
        val ratio = if (maxWidth > 0f) maxWidth else 1f
        val p = TextPaint()
        preparePaint(p, letterScale / ratio)
        val str = cachedText ?: text
        val width = if (textRect.width() > 0) (textRect.width() / ratio).toInt() else
            (Layout.getDesiredWidth(str, p) + 1).toInt()
        return fitLayout(str, p, width)
    }

    /**
     * Wraps the text at [width] and, as StyleTextLayer.createTextCookie does, shrinks [p]'s size until it keeps the
     * box's line count (or its own lines); list cells are laid out by their list.
     */
    private fun fitLayout(str: String, p: TextPaint, width: Int): StaticLayout {
        val l = ExtendedStaticLayout(str, p, width.coerceAtLeast(1), alignment, lineSpacingValue, 0f, false, null, false)
        val lines = maxOf(lineCountValue, str.split("\n").size)
        return if (!isPressed && l.lineCount > lines) l.fitTextToLines(lines) else l
    }

    /** Lays the text out in its box at its size, or smaller where it would take more lines than the box has. */
    override fun updateLayout() {
        val cx = textRect.centerX()
        val cy = textRect.centerY()
        val l = buildLayout()
        textRect.right = textRect.left + l.width
        textRect.bottom = textRect.top + l.height
        // A new text grows about the point it was created at.
        if (growsWithText) textRect.offset(cx - textRect.centerX(), cy - textRect.centerY())
        styleData.setRect(textRect)
        styleData.setPivot(textRect.centerX(), textRect.centerY())
        styleData.rotate(fitScale)
        updateCenter()
    }

    /** Builds the StaticLayout alone; the box is left as it is (a text list places its cells). */
    private fun buildLayout(): StaticLayout {
        preparePaint(paint, letterScale)
        val str = cachedText ?: text
        val desired = str.split("\n").maxOf { Layout.getDesiredWidth(it, paint) }
        // A new text grows up to the layer's width and is then fitted to it, as a served text to its box.
        val width = when {
            growsWithText -> minOf(desired + 1, layerWidth.toFloat())
            // A list's row laid out on one line stays on one line (a size, spacing or case its list sets widens it).
            isPressed && layout?.lineCount == 1 -> maxOf(textRect.width(), desired + 1)
            textRect.width() > 0 -> textRect.width()
            else -> desired + 1
        }
        return fitLayout(str, paint, width.toInt())
            .also { layout = it; letterScale = paint.textSize; textSize = letterScale }
    }

    override fun setCookie(cookie: TextCookie) = applyCookie(cookie, true)

    /**
     * With updateSize false (a list cell, whose textScale its list set to the cell's width) the cookie's text size is
     * taken as it is, not scaled by textScale.
     */
    fun applyCookie(cookie: TextCookie, updateSize: Boolean) {
        textBuffer.setLength(0)
        textBuffer.append(cookie.text)
        textLength = cookie.borderColor
        fillAlpha = cookie.borderColorAlpha
        startSize = cookie.borderSize
        strokeWidth = cookie.colorIndex
        bgAlpha = cookie.textColorAlpha
        fitScale = cookie.angle
        alignment = Layout.Alignment.entries.getOrElse(cookie.alignment) { Layout.Alignment.ALIGN_NORMAL }
        letterSpacing = cookie.letterSpacing
        lineSpacingValue = if (cookie.lineSpacing > 0f) cookie.lineSpacing else 1f
        setFontId(cookie.fontId)
        shapeType = DrawFigureBgHelper.getShapeType(cookie.shapeType)
        gravity = cookie.backgroundColor
        opacity = cookie.backgroundColorAlpha
        shadowBlur = cookie.shadowRadius
        textAlpha = cookie.shadowAlpha
        fillColor = cookie.shadowColor
        shadowAngleValue = cookie.shadowAngle
        shadowDistanceValue = cookie.shadowDistance
        uuid = cookie.uuid
        isSpaced = cookie.isTextWidthFixed
        isPressed = cookie.isTextForList
        isMoving = cookie.isTextCellSelected
        lineCountValue = cookie.linesCount
        growsWithText = cookie.textWidth <= 0.0
        letterScale = (cookie.textSize * layerHeight).toFloat() * if (updateSize) textScale else 1f
        textRect.set(
            (cookie.textLeft * layerWidth).toFloat(), (cookie.textTop * layerHeight).toFloat(),
            ((cookie.textLeft + cookie.textWidth) * layerWidth).toFloat(), ((cookie.textTop + cookie.textHeight) * layerHeight).toFloat()
        )
        textSize = letterScale
        updateLayout()
        invalidate()
    }

    override fun getCookie(): TextCookie = TextCookie(
        text,
        textRect.left / layerWidth.toDouble(),
        textRect.top / layerHeight.toDouble(),
        textRect.width() / layerWidth.toDouble(),
        textRect.height() / layerHeight.toDouble(),
        fitScale,
        letterScale / layerHeight.toDouble(),
        fontIdValue,
        lineCount,
        lineSpacingValue,
        letterSpacing,
        strokeWidth,
        bgAlpha,
        alignment.ordinal,
        shapeType.ordinal,
        gravity,
        opacity,
        textLength,
        fillAlpha,
        startSize,
        shadowBlur,
        textAlpha,
        fillColor,
        shadowAngleValue,
        shadowDistanceValue,
        shadowRadius,
        shadowDx,
        uuid,
        isSpaced,
        if (textRect.height() > 0) textRect.width() / textRect.height() else 0f,
        layout?.findWidestLineIndex() ?: -1,
        isTextForList = isPressed,
        isTextCellSelected = isMoving
    )

    /** A size, text or fixed width changed from outside (a text list sets them) is laid out anew. */
    private fun ensureLayout(): StaticLayout {
        val current = layout
        return if (current == null || current.paint.textSize != letterScale || current.text.toString() != (cachedText ?: text) ||
            (isSpaced && current.width != textRect.width().toInt().coerceAtLeast(1))) buildLayout() else current
    }

    override fun drawContent(canvas: Canvas) {
        val l = ensureLayout()
        val save = canvas.save()
        canvas.rotate(fitScale, textRect.centerX(), textRect.centerY())
        if (flipped) canvas.scale(-1f, 1f, textRect.centerX(), textRect.centerY())
        if (shapeType != DrawFigureBgHelper.ShapeType.NONE && opacity > 0) {
            drawBackground(canvas)
        }
        canvas.translate(textRect.left, textRect.top)
        if (textAlpha > 0 && (shadowBlur > 0 || shadowDistanceValue != 0f)) {
            val rad = Math.toRadians(shadowAngleValue.toDouble())
            val distance = shadowDistanceValue * letterScale
            preparePaint(effectPaint, letterScale)
            effectPaint.color = fillColor
            effectPaint.alpha = textAlpha
            effectPaint.maskFilter = if (shadowBlur > 0) BlurMaskFilter(shadowBlur.toFloat(), BlurMaskFilter.Blur.NORMAL) else null
            canvas.save()
            canvas.translate((cos(rad) * distance).toFloat(), (sin(rad) * distance).toFloat())
            drawLayout(canvas, l, effectPaint)
            canvas.restore()
        }
        if (startSize > 0 && fillAlpha > 0) {
            preparePaint(effectPaint, letterScale)
            effectPaint.style = Paint.Style.STROKE
            effectPaint.strokeJoin = Paint.Join.ROUND
            effectPaint.strokeWidth = startSize * letterScale
            effectPaint.color = textLength
            effectPaint.alpha = fillAlpha
            drawLayout(canvas, l, effectPaint)
        }
        l.draw(canvas)
        canvas.restoreToCount(save)
    }

    /** Draws the laid-out lines again with another paint (shadow, border). */
    private fun drawLayout(canvas: Canvas, l: StaticLayout, p: TextPaint) {
        StaticLayout.Builder.obtain(l.text, 0, l.text.length, p, l.width)
            .setAlignment(alignment)
            .setLineSpacing(0f, lineSpacingValue)
            .setIncludePad(false)
            .build()
            .draw(canvas)
    }

    /** The *_EMPTY shapes are outlines; the others are filled. */
    private fun drawBackground(canvas: Canvas) {
        val pad = DEFAULT_PADDING.toFloat()
        val r = RectF(textRect).apply { inset(-pad, -pad) }
        if (shapeType == DrawFigureBgHelper.ShapeType.FULL_WIDTH_FIGURE || shapeType == DrawFigureBgHelper.ShapeType.FULL_WIDTH_FIGURE_EMPTY) {
            r.left = 0f
            r.right = layerWidth.toFloat()
        }
        bgPaint.color = gravity
        bgPaint.alpha = opacity
        bgPaint.style = if (shapeType.name.endsWith("_EMPTY")) Paint.Style.STROKE else Paint.Style.FILL
        bgPaint.strokeWidth = pad / 2
        when (shapeType) {
            DrawFigureBgHelper.ShapeType.CIRCLE, DrawFigureBgHelper.ShapeType.CIRCLE_EMPTY -> canvas.drawOval(r, bgPaint)
            DrawFigureBgHelper.ShapeType.ROUND_RECT, DrawFigureBgHelper.ShapeType.ROUND_RECT_EMPTY -> canvas.drawRoundRect(r, pad * 2, pad * 2, bgPaint)
            else -> canvas.drawRect(r, bgPaint)
        }
    }

    /**
     * The text, with a frame while it is a secondary selection. The frame and handles of the
     * selected text come from onDraw, which StyleTextLayer.drawOverlay calls over all layers.
     */
    fun drawSelection(canvas: Canvas, isSecondarySelected: Boolean, isReady: Boolean) {
        drawContent(canvas)
        if (isSecondarySelected) drawFrame(canvas, true)
    }

    override fun onDraw(canvas: Canvas) {
        if (isEditable) drawFrame(canvas, false)
    }

    private fun drawFrame(canvas: Canvas, secondary: Boolean) {
        val save = canvas.save()
        canvas.rotate(fitScale, textRect.centerX(), textRect.centerY())
        SelectionHandlesDrawer.drawFrame(canvas, textRect, shiftMenuOpened, secondary)
        if (!secondary && !shiftMenuOpened) SelectionHandlesDrawer.drawCornerCircles(canvas, textRect)
        canvas.restoreToCount(save)
    }

    private fun cornerAt(x: Float, y: Float): Int {
        val points = styleData.points
        return (0 until 4).firstOrNull { hypot(points[it * 2] - x, points[it * 2 + 1] - y) <= handleRadius } ?: -1
    }

    override fun handleTouchDown(event: MotionEvent): Boolean = styleData.contains(event.x, event.y)

    override fun handleTouchMove(event: MotionEvent): Boolean =
        cornerAt(event.getX(event.actionIndex), event.getY(event.actionIndex)) >= 0

    /** One finger moves the text, a corner scales and turns it about its center, two fingers pinch. */
    override fun handleTouchUp(event: MotionEvent): Boolean {
        if (!isEditable) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                gestureSize = letterScale
                startRotation = fitScale
                startDistance = hypot(event.x - textRect.centerX(), event.y - textRect.centerY())
                startAngle = angle(textRect.centerX(), textRect.centerY(), event.x, event.y)
                mode = when {
                    cornerAt(event.x, event.y) >= 0 -> CORNER
                    styleData.contains(event.x, event.y) -> MOVE
                    else -> NONE
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                mode = PINCH
                gestureSize = letterScale
                startRotation = fitScale
                startDistance = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                startAngle = angle(event.getX(1), event.getY(1), event.getX(0), event.getY(0))
            }
            MotionEvent.ACTION_MOVE -> {
                val cx = textRect.centerX()
                val cy = textRect.centerY()
                when (mode) {
                    MOVE -> {
                        textRect.offset(event.x - lastX, event.y - lastY)
                        lastX = event.x
                        lastY = event.y
                    }
                    CORNER -> {
                        resize(gestureSize * hypot(event.x - cx, event.y - cy) / startDistance)
                        fitScale = startRotation + angle(cx, cy, event.x, event.y) - startAngle
                    }
                    PINCH -> if (event.pointerCount >= 2) {
                        resize(gestureSize * hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) / startDistance)
                        fitScale = startRotation + angle(event.getX(1), event.getY(1), event.getX(0), event.getY(0)) - startAngle
                    }
                    else -> return false
                }
                updateLayout()
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val handled = mode != NONE
                mode = NONE
                return handled
            }
        }
        return mode != NONE
    }

    /** Changes the text size about the box center; the box scales its width along. */
    private fun resize(size: Float) {
        val cx = textRect.centerX()
        val cy = textRect.centerY()
        if (letterScale > 0) {
            val w = textRect.width() * size / letterScale
            textRect.left = cx - w / 2
            textRect.right = cx + w / 2
        }
        letterScale = size.coerceIn(MIN_TEXT_SIZE, maxTextSize * 4)
        textSize = letterScale
        updateLayout()
        textRect.offset(cx - textRect.centerX(), cy - textRect.centerY())
        updateLayout()
    }

    private fun angle(x0: Float, y0: Float, x1: Float, y1: Float) =
        Math.toDegrees(atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())).toFloat()

    /** A shift arrow moves the box by (x, y) as a drag does. */
    override fun setScrollOffset(x: Float, y: Float) {
        textRect.offset(x, y)
        updateLayout()
        invalidate()
    }

    override fun createTextWatcher(): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            textBuffer.setLength(0)
            textBuffer.append(s?.toString() ?: "")
            cachedText = null
            updateLayout()
            invalidate()
        }
    }

    override fun setShadowColor(color: Int, invalidate: Boolean) {
        fillColor = color
        if (invalidate) invalidate()
    }

    override fun setShadowAlpha(alpha: Int, invalidate: Boolean) {
        textAlpha = alpha
        if (invalidate) invalidate()
    }

    override fun setColor(color: Int) {
        strokeWidth = color
        invalidate()
    }

    override fun setLineSpacing(spacing: Float) {
        lineSpacingValue = spacing
        updateLayout()
        invalidate()
    }

    /** Centers the text on the layer. */
    override fun alignCenter() {
        textRect.offset(layerWidth / 2f - textRect.centerX(), layerHeight / 2f - textRect.centerY())
        updateLayout()
        invalidate()
    }

    override fun isCyrillic(): Boolean = text.any { Character.UnicodeBlock.of(it) == Character.UnicodeBlock.CYRILLIC }

    override fun isArabic(): Boolean = text.any { Character.UnicodeBlock.of(it) == Character.UnicodeBlock.ARABIC }

    override fun getFontSize(): Int = letterScale.toInt()

    /** The Letters bar (StyleController, a list's TextListComponent.setLetterSpacing) sets the spacing between letters with it. */
    override fun applyTextSize(textSize: Float, invalidateText: Boolean) {
        letterSpacing = textSize
        updateLayout()
        if (invalidateText) invalidate()
    }

    /** A list's Size bar and its cookie (TextListComponent.setTextSize) set a cell's text size with it. */
    override fun applyLineSpacing(lineSpacing: Float) = resize(lineSpacing)

    /** The shadow angle, as StyleTextLayer.toJson writes it. */
    override fun getLineWidth(): Float = shadowAngleValue

    override fun getShadowBlur(): Float = shadowBlur.toFloat()

    override fun getLetterCount(): Int = text.count { !it.isWhitespace() }

    override fun setAlignment(alignment: Layout.Alignment, invalidate: Boolean) {
        this.alignment = alignment
        updateLayout()
        if (invalidate) invalidate()
    }

    /** letterScale is the text size. */
    override fun setLetterScale(letterScale: Float, b: Boolean) {
        resize(letterScale)
        if (b) invalidate()
    }

    override fun setFlipped(flipped: Boolean) {
        this.flipped = flipped
        invalidate()
    }

    override fun resetPaint() {
        preparePaint(paint, letterScale)
    }

    override fun getTypeface2(): Typeface = typeface

    override fun getShadowDistance(): Float = shadowDistanceValue

    override fun setBorderSize(size: Float) {
        startSize = size
        invalidate()
    }

    override fun setFontId(fontId: Int) {
        fontIdValue = fontId
        val font = StudioLib.getProjectConfig().getFontById(fontId) ?: StudioLib.getProjectConfig().getDefaultFont()
        typeface = font?.typeface ?: Typeface.DEFAULT
    }

    override fun getFontId(): Int = fontIdValue

    // A font picked in the fonts panel: its id is the style argument.
    override fun setTypefaceStyle(typeface: Typeface, style: Int) {
        fontIdValue = style
        setTypefaceFlag(typeface, true)
    }

    override fun setTypefaceFlag(typeface: Typeface, flag: Boolean) {
        this.typeface = typeface
        updateLayout()
        if (flag) invalidate()
    }

    /** The Lines bar (StyleController, a list's TextListComponent.setLineSpacing) sets the spacing between lines with it. */
    override fun applyLetterSpacing(f: Float, z: Boolean) {
        lineSpacingValue = f
        updateLayout()
        if (z) invalidate()
    }

    override fun setLetter(value: Int) = applyTextSize(fromSpacingUnits(value), true)

    override fun getLineCount(): Int = layout?.lineCount ?: lineCountValue

    override fun setOpacity(i: Int) {
        bgAlpha = i
        resetPaint()
        invalidate()
    }

    override fun setShapeType(shapeType2: DrawFigureBgHelper.ShapeType, z: Boolean) {
        shapeType = shapeType2
        if (z) invalidate()
    }

    /** The border (outline) color. */
    override fun setStrokeColor(value: Int, z: Boolean) {
        strokeColor = value
        textLength = value
        if (z) invalidate()
    }

    /** The text color; FillFragment reads it back as strokeWidth (and its alpha as bgAlpha). */
    override fun setFillColor(i: Int, z: Boolean) {
        strokeWidth = i
        resetPaint()
        if (z) invalidate()
    }

    /** The number of laid-out lines (TextOptionsFragment, TextListComponent.getMaxValue read it so). */
    override fun getLayoutWidth(): Int = lineCount

    override fun setTextSizeFull(f: Float, z: Boolean, z2: Boolean, z3: Boolean) {
        resize(f)
        if (z) invalidate()
    }

    /** The case button (StyleController.makeTextBig): the text takes the case that follows its own. */
    override fun getDefaultCaseState(): CaseState = applyCaseState(caseState2.toggleCaseState(), true)

    /** Writes the text in all capitals, all small letters, or small letters with each line's first a capital. */
    override fun applyCaseState(state: CaseState, saveToHistory: Boolean): CaseState {
        val cased = when (state) {
            CaseState.ALL_BIG -> text.uppercase()
            CaseState.ALL_SMALL -> text.lowercase()
            CaseState.FIRST_BIG -> text.lowercase().lines().joinToString("\n") { line -> line.replaceFirstChar { it.titlecase() } }
        }
        textBuffer.setLength(0)
        textBuffer.append(cased)
        updateLayout()
        invalidate()
        return state
    }

    override fun setUnderlined(z: Boolean) {
        paint.isUnderlineText = z
        updateLayout()
        invalidate()
    }

    override fun setFontStyle(value: Int) {
        typeface = Typeface.create(typeface, value)
        updateLayout()
        invalidate()
    }

    override fun onSoftKeyboardOpened(keyboardHeightInPx: Int) {}

    override fun onSoftKeyboardClosed() {}

    // TextCanvas: TextStickerRenderer lays the watermark text out through these, each text on one line.

    override fun setColor2(color: Int) {
        strokeWidth = color
    }

    override fun setAlpha(alpha: Int) {
        bgAlpha = alpha
    }

    override fun setTextStyle(text: String, fontTypeId: Int, fontSize: Float) {
        textBuffer.setLength(0)
        textBuffer.append(text)
        setFontId(fontTypeId)
        letterScale = fontSize
        textSize = fontSize
        textRect.right = textRect.left
        updateLayout()
    }

    override fun setBounds(bounds: RectF) {
        textRect.set(bounds.left, bounds.top, bounds.left, bounds.bottom)
        updateLayout()
    }

    override fun setRepeatedText(text: String) {
        repeatedText = text
        textBuffer.setLength(0)
        textBuffer.append(text)
        textRect.right = textRect.left
        updateLayout()
    }

    override fun setRotation(degrees: Float) {
        fitScale = degrees
        updateLayout()
    }

    override fun moveTo(x: Float, y: Float, animate: Boolean) {
        textRect.offsetTo(x, y)
        updateLayout()
    }

    override fun drawWithMode(canvas: Canvas, clearMode: Xfermode) {
        ensureLayout()
        val old = paint.xfermode
        paint.xfermode = clearMode
        drawContent(canvas)
        paint.xfermode = old
    }

    /** The height of the laid-out text: a list's row is as tall as its tallest cell. */
    override fun getExtraScale(): Float = ensureLayout().height.toFloat()

    /** The width of a space at the current size. */
    override fun getSpacing(): Float = paint.measureText(" ")

    override fun getLineHeight(): Int = paint.getFontMetricsInt(null)

    override fun getTextWidth(): Int = paint.measureText(repeatedText ?: text).toInt()

    override fun getAdvance(): Int = paint.measureText(text).toInt()

    companion object {
        private const val NONE = 0
        private const val MOVE = 1
        private const val CORNER = 2
        private const val PINCH = 3
    }
}

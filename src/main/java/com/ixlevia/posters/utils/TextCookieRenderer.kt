/*
 * Renders a saved TextCookie text layer onto a bitmap or onto a canvas the caller supplies. Cookie
 * sizes and positions are multiplied by pageWidth and pageHeight to get page units. The canvas is
 * then scaled by width/pageWidth and height/pageHeight so the page fills the output. draw builds a
 * fill StaticLayout and shrinks the font if the text wraps into extra lines. It then draws the
 * background rectangle and the optional icon, builds a matching stroke layout and sets a shadow.
 * StyledTextRenderer paints the stroke in its own layer, and the fill is drawn on top. The opening
 * save is balanced by the final restore.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.context.StudioLib
import app.edit.filter.StyledTextRenderer
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.ui.layer.BaseTextComponent
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class TextCookieRenderer(
    private val bitmap: Bitmap,
    private val width: Int,
    private val height: Int,
    private val cookie: TextCookie,
    private val canvas: Canvas? = null,
    private val icon: Bitmap? = null,
    private val maxAscent: Float? = null,
) {

    /**
     * Any shape type other than NONE draws the same plain rectangle: the bounds grown by
     * DEFAULT_PADDING on every side.
     */
    private fun drawBackground(canvas: Canvas, cookie: TextCookie, bounds: RectF) {
        if (cookie.shapeType != DrawFigureBgHelper.ShapeType.NONE.ordinal) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = cookie.backgroundColor
            // Setting alpha after color replaces the color's own alpha byte; the text paint does
            // the same.
            paint.alpha = cookie.backgroundColorAlpha
            paint.style = Paint.Style.FILL
            val rect = RectF(bounds).apply {
                inset(-BaseTextComponent.DEFAULT_PADDING.toFloat(), -BaseTextComponent.DEFAULT_PADDING.toFloat())
            }
            canvas.drawRect(rect, paint)
        }
    }

    fun draw() {
        val textSize = cookie.textSize * cookie.pageHeight
        val fontId = cookie.fontId
        val typeface = StudioLib.getProjectConfig().getFontById(fontId)
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.typeface = typeface.typeface
        textPaint.textSize = textSize.toFloat()
        textPaint.color = cookie.colorIndex
        textPaint.alpha = cookie.textColorAlpha
        textPaint.letterSpacing = cookie.letterSpacing
        val text = cookie.text
        // alignment is an ordinal of Layout.Alignment, so a value outside its range throws.
        val alignment = Layout.Alignment.values()[cookie.alignment]
        val textWidth = (cookie.textWidth * cookie.pageWidth).toInt()
        var staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
            .setAlignment(alignment)
            .setLineSpacing(0f, cookie.lineSpacing)
            .setIncludePad(false)
            .build()

        // If the text wraps into more lines than the cookie recorded, the size is cut by 0.01 per
        // step and the layout rebuilt until the text fits in the recorded line count (or its own
        // lines, as the editor's layer does) or the size can shrink no further.
        if (cookie.linesCount < staticLayout.lineCount) {
            // Example: linesCount 1 for the text "a\nb" gives a target of 2 lines, so explicit
            // newlines never force a shrink.
            while (staticLayout.lineCount > maxOf(cookie.linesCount, text.split("\n").size) && textPaint.textSize > 0.01f) {
                textPaint.textSize = textPaint.textSize - 0.01f
                staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
                        .setAlignment(alignment)
                        .setLineSpacing(0f, cookie.lineSpacing)
                        .setIncludePad(false)
                        .build()
            }
        }

        // Example: textLeft 0.1 and textWidth 0.5 on a pageWidth of 1000 give left 100 and right
        // 600 after the scaling below.
        val rectF = RectF().apply {
            left = 0f
            top = 0f
            right = cookie.textWidth.toFloat()
            bottom = cookie.textHeight.toFloat()
            offset(cookie.textLeft.toFloat(), cookie.textTop.toFloat())
        }

        rectF.left *= cookie.pageWidth
        rectF.top *= cookie.pageHeight
        rectF.right *= cookie.pageWidth
        rectF.bottom *= cookie.pageHeight

        val offset: Float
        val c = canvas ?: Canvas(bitmap)
        val delta: Float
        c.save()
        // Example: a pageWidth of 1000 drawn to a width of 500 scales by 0.5.
        c.scale(width.toFloat() / cookie.pageWidth, height.toFloat() / cookie.pageHeight)

        // a passed canvas is drawn without rotation
        if (canvas == null) {
            // Rotation is about the box centre, and it also turns the background and icon drawn
            // next.
            c.rotate(cookie.angle, rectF.centerX(), rectF.centerY())
        }

        drawBackground(c, cookie, rectF)
        // Border thickness measured from the width of "T". The shift by -offset below is undone by
        // translate(offset, offset), so the net origin is the box corner plus delta; offset is
        // also passed to drawStrokedLayout.
        offset = staticLayout.paint.measureText("T") * cookie.borderSize

        if (icon != null) {
            // The icon is a square one line high, set half the padding left of the box. Example: a
            // layout 120 high with 2 lines gives a 60 px square spanning the first line.
            val padding = StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.text_component_padding) / 2
            val height = staticLayout.height / staticLayout.lineCount
            val iconDestRect = Rect()
            val top = rectF.top + height / 2.0f
            iconDestRect.set(rectF.left.toInt() - padding - height, top.toInt() - height / 2, rectF.left.toInt() - padding, top.toInt() + height / 2)
            c.drawBitmap(icon, null, iconDestRect, null)
        }

        // For list text, a given maxAscent aligns ascents across items. Otherwise, with ascent -40
        // and descent 10, the shift is |-30|/4 = 7.5.
        delta = if (cookie.isTextForList) {
            if (maxAscent != null) maxAscent - abs(textPaint.fontMetrics.ascent)
            else abs(textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 4
        } else 0f

        c.translate(rectF.left - offset, rectF.top - offset + delta)

        // Copied before the shadow is set, so the shadow lands only on the fill paint; it also
        // inherits the shrunk text size.
        val strokePaint = TextPaint(staticLayout.paint)
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND

        if (cookie.borderSize > 0.0f) {
            strokePaint.strokeWidth = staticLayout.paint.textSize * cookie.borderSize
            strokePaint.color = cookie.borderColor
        } else {
            strokePaint.strokeWidth = 0.0f
        }

        // Uses the same text, alignment, spacing and width as the fill layout, so the stroke lines
        // break where the fill lines do.
        val strokeStaticLayout =
            StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                strokePaint,
                staticLayout.ellipsizedWidth
            )
                .setAlignment(Layout.Alignment.values()[cookie.alignment])
                .setLineSpacing(0f, cookie.lineSpacing)
                .setIncludePad(false)
                .build()

        // Example: a "T" 40 wide with shadowDistance 50 gives 20; shadowAngle 0 gives dx -20 and
        // dy 0. The ratios multiplied back apply a tenth of that, an offset of (-2, 0).
        if (cookie.shadowRadius > 0) {
            val measureText = staticLayout.paint.measureText("T").toDouble()
            val percentOfFontSize = measureText * (cookie.shadowDistance / 100.0f)
            val dx =
                -(percentOfFontSize * cos(Math.toRadians(cookie.shadowAngle.toDouble()))).toFloat()
            val dy =
                (percentOfFontSize * sin(Math.toRadians(cookie.shadowAngle.toDouble()))).toFloat()
            val maxTextSize =
                cookie.shadowRadius / 100.0f * 0.1f
            // shadowRadius 100 gives 0.1 of the text size, so 5 for size 50, and never less than
            // 2.
            val radius = max(maxTextSize * staticLayout.paint.textSize, 2.0f)

            val dxRatio = (dx * 0.1f) / staticLayout.width
            val dyRatio = (dy * 0.1f) / staticLayout.height

            staticLayout.paint.setShadowLayer(
                radius,
                dxRatio * staticLayout.width,
                dyRatio * staticLayout.height,
                (cookie.shadowAlpha shl 24) or (cookie.shadowColor and 0x00FFFFFF)
            )
        }

        c.translate(offset, offset)
        val rect = Rect()
        staticLayout.paint.getTextBounds(staticLayout.text.toString(), 0, staticLayout.text.length, rect)

        // shift up by the part of the text bounds that lies below the last line's descent
        val correction = (rect.bottom - staticLayout.getLineDescent(staticLayout.lineCount - 1)).coerceAtLeast(0)
        staticLayout.getLineBounds(0, rect)
        c.translate(0f, -correction.toFloat())

        // The stroke pass draws into an offscreen layer that is composited at the matching
        // restore.
        c.saveLayer(null, null)
        StyledTextRenderer.drawStrokedLayout(
            c,
            staticLayout,
            strokeStaticLayout,
            offset.toInt(),
            false,
            null,
            null,
            false,
            cookie.shadowRadius > 0
        )
        c.restore()

        // Drawn after the stroke layer, so the fill sits above the stroke.
        staticLayout.draw(c)

        c.restore()
    }
}

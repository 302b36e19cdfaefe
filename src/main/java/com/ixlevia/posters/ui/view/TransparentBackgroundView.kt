/*
 * Draws a checkerboard of alternating light and dark squares as a backdrop. onSizeChanged works
 * out how many squares fit, adds one more column and one more row, and stores a grid rectangle
 * that is centred on the view and so hangs past its edges. onDraw then walks that grid, and
 * drawSquare places each cell relative to the rectangle's origin. Until the first size change both
 * counts are zero, so nothing is drawn.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.ixlevia.posters.R

import kotlin.math.abs
import kotlin.math.max

import kotlin.math.roundToInt

class TransparentBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val squareSize = resources.getDimensionPixelSize(R.dimen.transparent_bg_view_default_square_size)

    private var baseColumnCount = resources.getInteger(R.integer.transparentBgViewDefaultColumnCount)
    private val lightColor = ContextCompat.getColor(context, R.color.chess_color_light)
    private val darkColor = ContextCompat.getColor(context, R.color.chess_color_dark)

    private var baseRowCount = 0
    private var columnCount = 0
    private var rowCount = 0

    private val paint = Paint()
    /**
     * The view has no size yet during construction, so this starts as an empty rectangle;
     * onSizeChanged replaces it.
     */
    private var bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())

    private fun drawSquare(canvas: Canvas, row: Int, column: Int, color: Int) {
        // bounds.left is usually negative after centring, so the first column starts partly
        // off-screen.
        val x = bounds.left + column * squareSize
        val y = bounds.top + row * squareSize

        paint.color = color
        canvas.drawRect(x, y, x + squareSize, y + squareSize, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (row in 0 until rowCount) {
            for (column in 0 until columnCount) {
                // Colour comes from the parity of row plus column, so the cell at (0, 0) is light
                // and neighbouring cells always differ.
                val color = if ((row + column) % 2 == 0) lightColor else darkColor
                drawSquare(canvas, row, column, color)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val width = w.toFloat()
        val height = h.toFloat()

        // Floor division: with squareSize 20 and width 105 this gives 5 columns covering 100 px.
        baseColumnCount = (width / squareSize).toInt()
        baseRowCount = (height / squareSize).toInt()
        columnCount = baseColumnCount
        rowCount = baseRowCount
        bounds = RectF(
            0f,
            0f,
            baseColumnCount * squareSize.toFloat(),
            baseRowCount * squareSize.toFloat()
        )

        // Extend the grid by at least one square per axis, then center it on the view
        columnCount += max(abs((width - bounds.width()) / squareSize), 1f).roundToInt()
        // The leftover is always less than one square (5 / 20 = 0.25 in the example), so max lifts
        // it to 1 and each axis gains exactly one square: 6 columns, 120 px.
        rowCount += max(abs(height - bounds.height()) / squareSize, 1f).roundToInt()

        bounds = RectF(
            0f,
            0f,
            columnCount * squareSize.toFloat(),
            rowCount * squareSize.toFloat()
        )
        val view = RectF(0f, 0f, width, height)
        // Centring offset: (105 - 120) / 2 = -7.5, so the grid overhangs both sides by 7.5 px.
        bounds.offset((view.right - bounds.right) / 2, (view.bottom - bounds.bottom) / 2)
    }
}

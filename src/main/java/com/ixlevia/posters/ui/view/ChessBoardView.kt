/*
 * Draws a checkerboard with 10 columns across the view's width. The square size and the number of
 * rows are recomputed from the width and height on every size change. All squares share one Paint,
 * which is recolored for each square.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ixlevia.posters.R

class ChessBoardView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {

    private var rows = 0
    private var columns = 0
    private var squareSize = 100 // Размер каждой клетки

    private val lightColor = ContextCompat.getColor(context, R.color.chess_color_light)
    private val darkColor = ContextCompat.getColor(context, R.color.chess_color_dark)
    private val paint = Paint()

    private fun drawSquare(canvas: Canvas, row: Int, col: Int, color: Int) {
        val left = col * squareSize
        val top = row * squareSize
        paint.color = color
        canvas.drawRect(left.toFloat(), top.toFloat(), (left + squareSize).toFloat(), (top + squareSize).toFloat(), paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (row in 0..rows) {
            for (col in 0 until columns) {
                // Even row+col gives the light color, so (0,0) is light and (0,1) is dark.
                val color = if ((row + col) % 2 == 0) lightColor else darkColor
                drawSquare(canvas, row, col, color)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The square size must be set before rows is computed. For example, w=1080 gives
        // squareSize 108, and h=1920 then gives rows 17.
        squareSize = w / 10
        rows = h / squareSize
        columns = 10
    }
}

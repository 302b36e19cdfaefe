/*
 * Snaps a moved rectangle onto the center of a reference rectangle and draws guide lines through
 * that center. After setBounds or setBoundsCoords, updateFromBounds flags each axis whose center
 * lies within threshold of the reference center. draw paints a line for each flagged axis, and
 * applyShift passes the offset to a callback and clears both flags. A remote config boolean, read
 * at construction and in refreshEnabled, turns all three off.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import app.context.StudioLib
import com.ixlevia.posters.R
import kotlin.math.abs

class CenteringLines() {
    private val paint: Paint
    private val bounds = Rect()

    private var snapX: Boolean = false
    private var snapY: Boolean = false

    private val threshold = 30
    private var enabled = false

    init {
        paint = Paint().apply {
            strokeWidth = StudioLib.getAppContext().resources.getDimension(R.dimen.centeringLineWidth)
            style = Paint.Style.FILL
            color = StudioLib.getAppContext().getColor(R.color.centeringLineColor)
        }
        refreshEnabled()
    }

    /**
     * While disabled, the flags keep whatever values they had.
     */
    private fun updateSnap(x: Float, y: Float) {
        if (enabled) {
            snapX = isNear(x, bounds.centerX())
            snapY = isNear(y, bounds.centerY())
        }
    }

    private fun isNear(value: Float, target: Int): Boolean = abs(value - target) <= threshold

    /**
     * Example: with a reference center x of 500, a rect center x of 480 and snapX set, the
     * callback gets dx 500 - 480 = 20, and dy 0 when snapY is clear. Returns true only when a
     * shift was applied.
     */
    fun applyShift(rect: RectF, shiftOperation: (dx: Float, dy: Float) -> Unit): Boolean {
        return if (enabled && (snapX || snapY)) {
            shiftOperation(if (snapX) (bounds.centerX() - rect.centerX()) else 0f, if (snapY) (bounds.centerY() - rect.centerY()) else 0f)
            snapX = false
            snapY = false
            true
        } else false
    }

    fun updateFromBounds(bounds: RectF) {
        updateSnap(bounds.centerX(), bounds.centerY())
    }

    fun draw(canvas: Canvas) {
        if (!enabled) return
        if (snapX) {
            canvas.drawLine(bounds.centerX().toFloat(), bounds.top.toFloat(), bounds.centerX().toFloat(), bounds.bottom.toFloat(), paint)
        }
        if (snapY) {
            canvas.drawLine(bounds.left.toFloat(), bounds.centerY().toFloat(), bounds.right.toFloat(), bounds.centerY().toFloat(), paint)
        }
    }

    fun reset() {
        snapX = false
        snapY = false
    }

    fun setBoundsCoords(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.set(left, top, right, bottom)
    }

    fun setBounds(newBounds: Rect) {
        bounds.set(newBounds)
    }

    fun refreshEnabled() {
        enabled = StudioLib.getRemoteConfig().getBoolean("SHOW_CENTERING_LINES")
    }
}

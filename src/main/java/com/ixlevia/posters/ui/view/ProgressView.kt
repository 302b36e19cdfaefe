/*
 * Draws progress as a colored arc with a slightly larger black copy beneath it. setProgress turns
 * a percentage into a path, and onDraw strokes that path twice: first in black, scaled up by 2%
 * about the center, and then in the progress color.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.ixlevia.posters.R

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private var strokeWidth = 0f
    private var crossHalfSize = 0f
    private lateinit var paint: Paint
    private lateinit var paintDark: Paint
    private lateinit var progressPath: Path
    private lateinit var progressRect: RectF

    init {
        initPaints()
    }

    private fun initPaints() {
        strokeWidth = resources.getDimension(R.dimen.progress_stroke_width)
        crossHalfSize = resources.getDimension(R.dimen.progress_cross_half_size)

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.color = resources.getColor(R.color.progress)
        paint.strokeWidth = strokeWidth

        paintDark = Paint(paint)
        paintDark.color = Color.BLACK

        progressPath = Path()
        progressRect = RectF()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width
        val h = height

        // The rect is set only once, from the size at the first draw, and is inset by the stroke
        // width so the stroke stays inside the view.
        if (progressRect.isEmpty) {
            progressRect.set(0f, 0f, w.toFloat(), h.toFloat())
            progressRect.inset(strokeWidth, strokeWidth)
        }

        canvas.save()
        // Scaling the dark copy about the center makes it stick out around the colored arc drawn
        // next, which gives the arc an outline.
        canvas.scale(1.02f, 1.02f, w / 2f, h / 2f)
        canvas.drawPath(progressPath, paintDark)
        canvas.restore()

        canvas.drawPath(progressPath, paint)
    }

    fun setProgress(progress: Int) {
        // Maps 0–100 to degrees, so 25 gives a 90° sweep clockwise from the 3 o'clock position;
        // the arc uses progressRect as it is at the time of the call.
        val sweepAngle = progress * 360 / 100.0f
        progressPath.reset()
        progressPath.addArc(progressRect, 0.0f, sweepAngle)
        invalidate()
    }
}

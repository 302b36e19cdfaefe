/*
 * Draws a translucent overlay over its whole area with a fully transparent circle cut out at the
 * center, sized to fit the shorter side. onMeasure records the size from the measure specs, and
 * onDraw fills the mask color and then erases the circle with a CLEAR paint set up at
 * construction.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

class MaskView : View {

    private val maskColor = Color.parseColor("#B3747474")
    private var viewHeight = 0
    private var viewWidth = 0

    private lateinit var paint: Paint

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaint()
    }

    /**
     * CLEAR erases pixels instead of painting them. The hardware layer gives the view its own
     * buffer, so only the mask is erased and whatever lies beneath shows through the hole.
     */
    private fun initPaint() {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_HARDWARE, null) // 2
        paint = Paint()
        with(paint) {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
    }

    /**
     * Return the most small of view's height and width
     */
    private val smallest: Float
        get() = if (viewHeight < viewWidth) viewHeight.toFloat() else viewWidth.toFloat()

    /**
     * For a 300 × 200 view the hole is centered at (150, 100) with radius 100; integer halving
     * means a 301-wide view still centers at 150.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(maskColor)

        val center = (viewWidth / 2).toFloat()
        val middle = (viewHeight / 2).toFloat()
        val radius = smallest / 2
        canvas.drawCircle(center, middle, radius, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(viewWidth, viewHeight)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

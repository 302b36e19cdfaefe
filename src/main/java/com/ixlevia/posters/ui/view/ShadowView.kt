/*
 * Paints a soft shadow along the bottom of its bounds by drawing a thick horizontal line above the
 * view and letting an outer blur spill down into it. The blur radius and the stroke width both
 * equal the view height, so the paint is configured once the height is known, either at once or on
 * the first layout change.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ShadowView : View {
    private lateinit var paint: Paint

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initPaint()
    }

    private fun initPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // BlurMaskFilter works only with software rendering, hence the software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        if (isLaidOut && !isLayoutRequested) {
            paint.maskFilter = BlurMaskFilter(height.toFloat(), BlurMaskFilter.Blur.OUTER)
            paint.style = Paint.Style.FILL
            paint.strokeWidth = height.toFloat()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed at once so the paint is set up only on the first layout.
                    v.removeOnLayoutChangeListener(this)
                    paint.maskFilter = BlurMaskFilter(
                        height.toFloat(),
                        BlurMaskFilter.Blur.OUTER
                    )
                    paint.style = Paint.Style.FILL
                    paint.strokeWidth = height.toFloat()
                }
            })
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        // Shifting up by h/1.5 leaves only the halo inside the view: with h = 30, the 30px line
        // spans y −35 to −5, and its outer blur reaches down to about y 25.
        canvas.translate(0f, -h / 1.5f)
        canvas.drawLine(0f, 0f, w.toFloat(), 0f, paint)
    }
}

package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MaxWidthFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * 0 means no limit.
     */
    var maxWidth = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val limitedWidthSpec = if (maxWidth != 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec))
        } else {
            widthMeasureSpec
        }
        super.onMeasure(limitedWidthSpec, heightMeasureSpec)
        // Width is only ever reduced to maxWidth, never enlarged. Height is the spec's size, not
        // the measured height, unless the spec is UNSPECIFIED and its size means nothing.
        val width = if (maxWidth != 0 && maxWidth <= measuredWidth) {
            maxWidth
        } else {
            measuredWidth
        }
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) measuredHeight else MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }
}

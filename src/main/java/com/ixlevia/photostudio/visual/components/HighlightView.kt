/*
 * Frame holding one TextView styled with R.style.highlightText, sized from the highlightWidth and
 * highlightHeight dimensions. Its gravity and top margin come from the highlightView XML
 * attributes, with resource defaults when those attributes are missing.
 */
package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.ixlevia.posters.R

class HighlightView constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        val array: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.highlightView, 0, 0)
        // Falls back to END or TOP, which places the label in the top end corner.
        val gravity = array.getInt(R.styleable.highlightView_highlightViewGravity, Gravity.END or Gravity.TOP)
        val margin = array.getDimensionPixelSize(R.styleable.highlightView_highlightViewMargin, resources.getDimensionPixelSize(R.dimen.highlightMargin))
        // The values are copied into locals before recycle, because the array must not be read
        // after it is recycled.
        array.recycle()

        // The themed wrapper makes the TextView pick up the highlightText style; this local
        // shadows the constructor's context.
        val context = ContextThemeWrapper(context, R.style.highlightText)
        addView(TextView(context), createLayoutParams(gravity, margin))
    }

    /**
     * The margin is applied only at the top, so with the default gravity it moves the label down
     * from the top edge.
     */
    private fun createLayoutParams(textViewGravity: Int, textViewMargin: Int): LayoutParams {
        val width = resources.getDimensionPixelSize(R.dimen.highlightWidth)
        val height = resources.getDimensionPixelSize(R.dimen.highlightHeight)

        return LayoutParams(width, height).apply {
            gravity = textViewGravity
            setMargins(0, textViewMargin, 0, 0)
        }
    }
}

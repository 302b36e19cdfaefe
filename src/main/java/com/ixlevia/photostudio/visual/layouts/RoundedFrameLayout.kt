/*
 * A FrameLayout clipped to rounded corners through its outline, with an optional square mode.
 * Construction reads the radius, square mode and clip flag from XML and applies the radius through
 * setCornerRadius. In square mode, onMeasure forces both dimensions to share one measure spec.
 * When the final size is square, onSizeChanged rebuilds the outline provider with its second
 * argument set to true.
 */
package com.ixlevia.photostudio.visual.layouts

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.outline.RoundedOutlineProvider
import com.ixlevia.posters.R

open class RoundedFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var squareMode = false
    private var cornerRadius = 0f
    private var clipCornersFlag = false

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout, 0, 0)
        val corner = a.getDimension(R.styleable.RoundedFrameLayout_rf_corner_radius, resources.getDimension(R.dimen.card_corner_radius))
        // Read before setCornerRadius runs, because that call passes squareMode into the provider.
        squareMode = a.getBoolean(R.styleable.RoundedFrameLayout_rf_square_mode, false)
        clipCornersFlag = a.getBoolean(R.styleable.RoundedFrameLayout_rf_clip_corners, true)
        a.recycle()

        clipChildren = true
        clipToOutline = true
        setCornerRadius(corner)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // In square mode both sides are measured with the spec of the smaller side
        if (squareMode) {
            // An UNSPECIFIED side has no usable size, so the other side's spec is used for both.
            // For example, an UNSPECIFIED width with a height of EXACTLY 200 measures the view as
            // 200 by 200.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(heightMeasureSpec, heightMeasureSpec)
                return
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec)
                return
            }
            // For example, a width of EXACTLY 300 and a height of AT_MOST 500 compare 300 < 500,
            // so both sides use the width spec.
            if (MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)) {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec)
                return
            }
            super.onMeasure(heightMeasureSpec, heightMeasureSpec)
            return
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * This runs only when the new size is square and the radius is positive. It then replaces the
     * provider with one whose second argument is true, even when squareMode is off. At a
     * non-square size, the existing provider stays as it is.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != h) return

        if (cornerRadius > 0) {
            outlineProvider = RoundedOutlineProvider(cornerRadius, true, clipCornersFlag)
        }
    }

    fun setCornerRadius(radius: Float) {
        this.cornerRadius = radius
        if (radius <= 0) {
            outlineProvider = null
        } else {
            // Unlike the other rounded layouts, this passes squareMode as the second argument
            // instead of false.
            outlineProvider = RoundedOutlineProvider(cornerRadius, squareMode, clipCornersFlag)
            invalidateOutline()
        }
    }

}

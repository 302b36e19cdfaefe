/*
 * A LinearLayout that clips itself and its children to rounded corners through its outline.
 * Construction reads the radius and clip flag from XML, defaulting to the card corner radius
 * dimension and true. It then applies them through setCornerRadius.
 */
package com.ixlevia.photostudio.visual.layouts

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.outline.RoundedOutlineProvider
import com.ixlevia.posters.R

open class RoundedLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /** amount to clip the corners, in pixels */
    private var cornerRadius = 0f
    /**
     * Set before setCornerRadius runs in readAttributes, because each provider it builds takes
     * this flag.
     */
    private var clipCornersFlag = false

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedLinearLayout, 0, 0)
        val corner = a.getDimension(R.styleable.RoundedLinearLayout_rl_corner_radius, resources.getDimension(R.dimen.card_corner_radius))
        clipCornersFlag = a.getBoolean(R.styleable.RoundedLinearLayout_rl_clip_corners, true)
        a.recycle()

        clipChildren = true
        clipToOutline = true
        setCornerRadius(corner)
    }

    /**
     * A radius of zero or less sets the outline provider to null. A positive radius builds a new
     * provider, with false as the second argument, and invalidates the outline.
     */
    fun setCornerRadius(radius: Float) {
        this.cornerRadius = radius
        if (radius <= 0) {
            outlineProvider = null
        } else {
            outlineProvider = RoundedOutlineProvider(this.cornerRadius, false, clipCornersFlag)
            invalidateOutline()
        }
    }

}

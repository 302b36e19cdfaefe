/*
 * A ConstraintLayout that clips itself and its children to rounded corners through its outline.
 * Construction reads the corner radius and clip flag from XML, falling back to the card corner
 * radius dimension and true. It then passes the radius through setCornerRadius, which installs a
 * RoundedOutlineProvider or removes the outline provider.
 */
package com.ixlevia.photostudio.visual.layouts

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.outline.RoundedOutlineProvider
import com.ixlevia.posters.R

open class RoundedConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var cornerRadius = 0f
    private var clipCornersFlag = false

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedConstraintLayout, 0, 0)
        val corner = a.getDimension(
            R.styleable.RoundedConstraintLayout_rc_corner_radius,
            resources.getDimension(R.dimen.card_corner_radius)
        )
        clipCornersFlag = a.getBoolean(R.styleable.RoundedConstraintLayout_rc_clip_corners, true)
        a.recycle()
        clipChildren = true
        clipToOutline = true
        // Runs after clipCornersFlag is read, because the provider takes the flag when it is
        // built.
        setCornerRadius(corner)
    }

    /**
     * A radius of zero or less clears the outline provider rather than building one with no
     * rounding. Each call reuses the clip flag read from XML.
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

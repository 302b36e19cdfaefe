/*
 * Combines an inflated ProgressBar with a number label and a smaller percent label, styled from
 * XML attributes. The constructor inflates the layout and applies the text size, text color and
 * progress drawable once; setProgress later updates the bar and the number together.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.ixlevia.posters.R
import androidx.appcompat.content.res.AppCompatResources as ColorStateHelper

class PercentProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var progressBar: ProgressBar
    private lateinit var progressTextView: TextView

    init {
        initViews(context, attrs, defStyleAttr)
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.percent_progress_bar, this)

        // Attributes are read by index 0, 1 and 2 in the order of R.styleable.PercentProgressBar,
        // and each falls back to a resource default when absent.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PercentProgressBar, defStyleAttr, 0)
        val textSize = typedArray.getDimension(0, resources.getDimension(R.dimen.percent_progress_text_size))
        val textColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.white))

        val backgroundDrawableResId = typedArray.getResourceId(
            2, R.drawable.progress_circle)
        // Recycled right after the last read, since every value has already been copied into
        // locals.
        typedArray.recycle()

        progressBar = findViewById(R.id.progressBar)
        progressBar.progressDrawable = ColorStateHelper.getDrawable(context, backgroundDrawableResId)

        progressTextView = findViewById(R.id.progressText)
        progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        progressTextView.setTextColor(textColor)

        val progressPercentTextView = findViewById<TextView>(R.id.progressPercent)
        // The percent sign is drawn at 60% of the number's size, so 40px text gives a 24px sign.
        progressPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize * 0.6).toFloat())
        progressPercentTextView.setTextColor(textColor)
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
        // The label shows the raw integer with no clamping to the bar's range.
        progressTextView.text = progress.toString()
    }
}

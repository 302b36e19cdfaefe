/*
 * A FrameLayout that inflates a progress layout through a view binding and shows a progress bar
 * with title and message text. The init block reads the text size, text color, title scale and
 * progress drawable from styled attributes, falling back to resource defaults, and applies them to
 * the bound views. setProgress keeps the bar and the message text in step. The companion helpers
 * change visibility and reset pendingRunId to -1.
 */
package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.ixlevia.posters.R
import com.ixlevia.photostudio.utils.extensions.ViewGroupViewBinding
import ui.binding.ProgressDialogBinding

class PercentProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    private val bindingHolder = ViewGroupViewBinding(this, ProgressDialogBinding::inflate)
    private val binding by bindingHolder

    /**
     * -1 marks that no run is pending; showBar and hideBar both reset it to -1.
     */
    private var pendingRunId = -1

    private val showRunnable = Runnable { showBar(this) }
    private val hideRunnable = Runnable { hideBar(this) }

    var minHideDelay = 0
    var showDelay = 0

    init {
        val styleAttributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.percentProgressBar,
            defStyleAttr,
            0
        )

        val textSize = styleAttributes.getDimension(R.styleable.percentProgressBar_percentProgressBarTextSize,
            resources.getDimension(R.dimen.percentTextSize)
        )

        val textColor = styleAttributes.getColor(R.styleable.percentProgressBar_percentProgressBarTextColor, ContextCompat.getColor(context,
            R.color.percentTextColor
        ))

        // Title size is textSize times this scale. Example: a 40px text size with the default 0.6
        // gives a 24px title.
        val titleDelta = styleAttributes.getFloat(R.styleable.percentProgressBar_percentProgressBarTextScale, DELTA)

        val progressBarId = styleAttributes.getResourceId(R.styleable.percentProgressBar_percentProgressBarDrawable, R.drawable.percentProgressDrawable)

        // Recycled after the last read; the values read above remain usable afterwards.
        styleAttributes.recycle()

        binding.progressBar.progressDrawable = ContextCompat.getDrawable(context, progressBarId)

        // Uses COMPLEX_UNIT_PX because getDimension already returns pixels; using sp here would
        // scale the size a second time.
        binding.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        binding.messageText.setTextColor(textColor)

        binding.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * titleDelta)
        binding.titleText.setTextColor(textColor)
    }

    /**
     * Example: setProgress(42) sets the bar to 42 and the message text to "42", with no percent
     * sign added.
     */
    fun setProgress(progress: Int) {
        binding.progressBar.progress = progress
        binding.messageText.text = progress.toString()
    }

    companion object {
        private const val DELTA = 0.6f

        /**
         * Kept in the companion and given the bar explicitly; the runnables above supply this
         * instance.
         */
        private fun hideBar(bar: PercentProgressBar) {
            bar.visibility = GONE
            bar.pendingRunId = -1
        }

        private fun showBar(bar: PercentProgressBar) {
            bar.visibility = VISIBLE
            bar.pendingRunId = -1
        }
    }
}

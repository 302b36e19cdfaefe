/*
 * Converts between a text size in pixels and an integer slider scale, with both ranges read from
 * resources when the object is first used. The mapping is piecewise linear: across the first 75%
 * of the scale range each step moves the size by oneProcent, and each step above that moves it
 * twice as far. scaleToTextSize inverts textSizeToScale up to truncation, and both offset the
 * scale by minTextSizeScaleValue.
 */
package com.ixlevia.posters.utils

import app.context.StudioLib
import com.ixlevia.posters.R

object TextSizeScale {

    val minScaleValue = StudioLib.getAppContext().resources.getInteger(R.integer.posters_text_size_min_scale_value)
    private val maxScaleValue = StudioLib.getAppContext().resources.getInteger(R.integer.posters_text_size_max_scale_value)
    private val scaleRange = maxScaleValue - minScaleValue

    private val maxTextSize = StudioLib.getAppContext().resources.getDimension(R.dimen.text_component_max_text_size)
    private val minTextSize = StudioLib.getAppContext().resources.getDimension(R.dimen.text_component_min_text_size)

    fun textSizeToScale(textSize: Float, minTextSizeScaleValue: Int = minScaleValue): Int {
        val diff = maxTextSize - minTextSize
        // Size change per scale step: a range of 100 with sizes 10 to 110 gives 1.
        val oneProcent = diff / scaleRange
        val diffBetweenMinAndFifty = 0.75f * scaleRange * oneProcent

        val roughValue: Int
        if (textSize <= (minTextSize + diffBetweenMinAndFifty)) {
            // if text size between textSizeMin and textSizeMin + [textSizeMin and middle diff]
            val percent = (textSize - minTextSize) / oneProcent

            roughValue = percent.toInt()
        } else {
            val percent = (textSize - (minTextSize + diffBetweenMinAndFifty)) / (2 * oneProcent)

            // Example with those numbers: size 95 passes the threshold of 85, so (95-85)/2 = 5
            // gives 80 before the offset.
            roughValue = Math.round(0.75f * scaleRange + percent.toInt())
        }
        return roughValue + minTextSizeScaleValue
    }

    fun scaleToTextSize(progress: Int, minTextSizeScaleValue: Int = minScaleValue): Float {
        val diff = maxTextSize - minTextSize
        val oneProcent = diff / scaleRange

        val max50Percent = 0.75f * scaleRange
        val progressDiff = (progress - minTextSizeScaleValue).toFloat()
        val result: Float

        // Example: progress min+80 gives 10 + 75 + 5*2 = 95, matching the inverse example.
        if (progressDiff <= max50Percent) {
            result = minTextSize + oneProcent * progressDiff
        } else {
            // above the threshold each step counts double
            result = minTextSize + oneProcent * max50Percent + oneProcent * (progressDiff - max50Percent) * 2
        }
        return result
    }
}

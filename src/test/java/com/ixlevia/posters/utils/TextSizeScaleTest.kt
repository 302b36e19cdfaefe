package com.ixlevia.posters.utils

import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * D1: the text options' size slider (100 steps from the scale's minimum) spans the text components' size range,
 * its last quarter counting double, and a text's size shows at the step that gives it back.
 */
@RunWith(RobolectricTestRunner::class)
class TextSizeScaleTest {
    @Test
    fun sliderStepsSpanTheTextSizesAndComeBack() {
        val resources = RuntimeEnvironment.getApplication().resources
        val min = resources.getDimension(R.dimen.text_component_min_text_size)
        val max = resources.getDimension(R.dimen.text_component_max_text_size)
        val first = TextSizeScale.minScaleValue
        assertEquals(min, TextSizeScale.scaleToTextSize(first), 0.01f)
        assertEquals(min + (max - min) * 0.5f, TextSizeScale.scaleToTextSize(first + 50), 0.01f)
        assertEquals(min + (max - min) * 1.25f, TextSizeScale.scaleToTextSize(first + 100), 0.01f)
        for (step in listOf(first + 10, first + 60, first + 90)) {
            val size = TextSizeScale.scaleToTextSize(step)
            assertTrue(size > TextSizeScale.scaleToTextSize(step - 1))
            assertEquals(step, TextSizeScale.textSizeToScale(size + 0.001f))
        }
    }
}

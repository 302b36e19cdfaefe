/*
 * Measures a SquareLayout with an exact width of 300 and a looser 500 height limit, and checks
 * that both sides come out at 300.
 */
package com.ixlevia.posters.ui.view

import android.app.Application
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SquareLayoutTest {
    @Test
    fun exactWidthGivesASquareOfThatWidth() {
        val layout = SquareLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build(), 0)
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST))
        // The AndState values equal 300 only when no too-small state bit is set.
        assertEquals(300, layout.measuredWidthAndState)
        assertEquals(300, layout.measuredHeightAndState)
    }
}

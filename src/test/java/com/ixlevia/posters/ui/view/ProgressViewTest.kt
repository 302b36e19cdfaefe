package com.ixlevia.posters.ui.view

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The progress ring on a 400 x 400 view, drawn into a bitmap as the window would draw it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressViewTest {
    @Test
    fun lowerProgressShowsOnlyItsOwnArc() {
        val view = ProgressView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build(), 0)
        view.layout(0, 0, 400, 400)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap)) // the first draw with a size places the ring
        view.setProgress(100)
        view.setProgress(25)
        bitmap.eraseColor(Color.TRANSPARENT)
        view.draw(Canvas(bitmap))
        // 25% sweeps from the right side to the bottom; the ring's left side stays empty
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(48, 200))
    }
}

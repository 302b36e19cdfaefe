package com.ixlevia.posters.ui.layer

import android.view.MotionEvent
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.StyleShape
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A shape on a 1000 x 1000 page, from 0.1 to 0.5 on both axes, edited by touch as the page hands
 * the layer its events; the cookie the editor saves and restores follows the edits.
 */
@RunWith(RobolectricTestRunner::class)
class ShapeLayerTest {
    private fun layer() = ShapeLayer(
        RuntimeEnvironment.getApplication(),
        StyleShape(ShapeType.RECTANGLE.ordinal, x1 = 0.1f, y1 = 0.1f, x2 = 0.5f, y2 = 0.5f, borderSize = 0.01f),
        1000, 1000, 1000, 1000
    )

    private fun drag(layer: ShapeLayer, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        for ((action, x, y) in listOf(
            Triple(MotionEvent.ACTION_DOWN, fromX, fromY),
            Triple(MotionEvent.ACTION_MOVE, toX, toY),
            Triple(MotionEvent.ACTION_UP, toX, toY)
        )) {
            val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
            layer.onTouchMove(event)
            event.recycle()
        }
    }

    @Test
    fun draggingTheInsideMovesTheWholeShape() {
        val layer = layer()
        drag(layer, 300f, 300f, 400f, 350f)
        val cookie = layer.getCookie()
        assertEquals(0.2f, cookie.x1, 1e-4f)
        assertEquals(0.15f, cookie.y1, 1e-4f)
        assertEquals(0.6f, cookie.x2, 1e-4f)
        assertEquals(0.55f, cookie.y2, 1e-4f)
    }

    @Test
    fun draggingACornerMovesOnlyThatCorner() {
        val layer = layer()
        drag(layer, 500f, 500f, 700f, 600f)
        val cookie = layer.getCookie()
        assertEquals(0.1f, cookie.x1, 1e-4f)
        assertEquals(0.1f, cookie.y1, 1e-4f)
        assertEquals(0.7f, cookie.x2, 1e-4f)
        assertEquals(0.6f, cookie.y2, 1e-4f)
    }

    @Test
    fun anEarlierCookieBringsTheShapeBack() {
        val layer = layer()
        val before = layer.getCookie()
        drag(layer, 300f, 300f, 600f, 600f)
        layer.applyCookie(before)
        val after = layer.getCookie()
        assertEquals(before.x1, after.x1, 1e-4f)
        assertEquals(before.y2, after.y2, 1e-4f)
        assertEquals(0.01f, after.borderSize, 1e-6f)
    }
}

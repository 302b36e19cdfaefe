package com.ixlevia.posters.ui.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.LayersAligningFragment
import com.ixlevia.posters.ui.layer.ShapeLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import testsupport.openBlankDesign
import testsupport.page
import testsupport.panel
import testsupport.select
import testsupport.tap

/** C3 align: the editor's aligning tool lines the layers tapped on the page up with the selected one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorAlignTest {
    @Test
    fun tappedLayerTakesTheSelectedLayersLeftEdge() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            repeat(2) { n ->
                idleUntil(1000) { false }
                editor.findViewById<View>(R.id.add_rectangle).performClick()
                idleUntil { editor.page.layers.count { it is ShapeLayer } == n + 1 }
            }
            val shapes = editor.page.layers.filterIsInstance<ShapeLayer>()
            // one rectangle is dragged down and to the right of the other
            val x = shapes[1].bounds.centerX()
            val y = shapes[1].bounds.centerY()
            editor.select(x to y, 3f to 3f)
            val t = SystemClock.uptimeMillis()
            editor.page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            editor.page.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x + 60, y + 40, 0))
            editor.page.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x + 120, y + 80, 0))
            editor.page.dispatchTouchEvent(MotionEvent.obtain(t, t + 350, MotionEvent.ACTION_UP, x + 120, y + 80, 0))
            idleUntil(1000) { false }
            val (first, second) = shapes.sortedBy { it.rect.left }
            assertEquals(first.rect.left + 120, second.rect.left, 1f)
            val top = second.rect.top

            // the first rectangle is selected (where the second does not cover it) and aligning starts from the menu
            editor.select(first.rect.left + 10 to first.rect.top + 10, 3f to 3f)
            shadowOf(editor).clickMenuItem(R.id.menu_action_aligning)
            idleUntil { editor.panel() is LayersAligningFragment }
            val aligning = editor.panel()!!.requireView()
            idleUntil(1000) { false }
            editor.page.tap(second.rect.right - 10, second.rect.bottom - 10)
            assertTrue(aligning.findViewById<View>(R.id.alignHorizontalStart).isEnabled)
            aligning.findViewById<View>(R.id.alignHorizontalStart).performClick()
            idleUntil(1000) { false }
            assertEquals(first.rect.left, second.rect.left, 0.5f)
            assertEquals(top, second.rect.top, 0.5f)
            assertNotEquals(first.rect.top, second.rect.top, 1f)

            aligning.findViewById<View>(R.id.alignApplyButton).performClick()
            idleUntil { editor.panel() !is LayersAligningFragment }
            assertEquals(first.rect.left, second.rect.left, 0.5f)
        }
    }
}

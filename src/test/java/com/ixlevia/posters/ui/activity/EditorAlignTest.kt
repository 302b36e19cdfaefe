package com.ixlevia.posters.ui.activity

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.LayersAligningFragment
import com.ixlevia.posters.ui.fragment.OtherStylesFragment
import com.ixlevia.posters.ui.layer.ShapeLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import testsupport.openBlankDesign
import testsupport.openServedStyle
import testsupport.page
import testsupport.awaitStylePage
import testsupport.panel
import testsupport.select
import testsupport.tap
import testsupport.tapAt

/**
 * C3 align: the editor's aligning tool lines the layers tapped on the page up with the selected one; on a served style,
 * the other-styles button beside the add button lists its category's styles.
 */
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

    /**
     * C3: the other-styles button shows whole on the screen; a tap on it lists the styles of the style's category
     * (Business, 1000104 first) clear of the button, and a pick of another one starts the editor, which shows its page.
     */
    @Test
    fun otherStylesButtonListsTheCategoryAndOpensAPick() {
        ContentServer.start().use {
            val editor = openServedStyle(1000104).first
            val button = editor.findViewById<View>(R.id.otherStyles)
            idleUntil { button.isShown }
            val shown = Rect()
            assertTrue("$shown", button.getGlobalVisibleRect(shown) && shown.height() == button.height)
            // the first opening lays the layers-order help over the screen: a tap takes it away, the next reaches the button
            val decor = editor.window.decorView as ViewGroup
            idleUntil { decor.getChildAt(decor.childCount - 1) is MaterialIntroView }
            editor.tapAt(button)
            idleUntil { decor.getChildAt(decor.childCount - 1) !is MaterialIntroView }
            editor.tapAt(button)
            var list: RecyclerView? = null
            idleUntil { list = (editor.panel() as? OtherStylesFragment)?.view?.findViewById(R.id.recycler); (list?.childCount ?: 0) > 1 }
            val shownIds = (0 until list!!.adapter!!.itemCount).map {
                list!!.scrollToPosition(it)
                idleUntil(1000) { false }
                list!!.findViewHolderForAdapterPosition(it)!!.itemView.id
            }
            assertEquals(listOf(1000104, 1000105, 1000106), shownIds)
            assertFalse(Rect.intersects(Rect().also { button.getGlobalVisibleRect(it) }, Rect().also { list!!.getGlobalVisibleRect(it) }))
            list!!.scrollToPosition(1)
            idleUntil(1000) { false }
            list!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            val started = generateSequence { shadowOf(editor).nextStartedActivity }.first { it.component?.className == EditorActivity::class.java.name }
            assertEquals(1000105, started.getIntExtra("PACK_ID", 0))
            // the picked style's editor downloads it and shows its page
            val next = Robolectric.buildActivity(EditorActivity::class.java, started).setup().visible().get()
            assertTrue(next.awaitStylePage().layers.isNotEmpty())
        }
    }
}

/*
 * Checks page navigation and page collection in the editor on a served style of two pages, both
 * inside a local content server. The first test drives the ViewPager2 through the next and
 * previous buttons and reads the second page's layout from the pager's inner RecyclerView. The
 * second test reaches private state by reflection: the Lazy behind the editor's style controller,
 * and that controller's private page-collecting method. Both tests wait for the next-page button
 * before acting, because the page controls depend on the style having loaded.
 */
package com.ixlevia.posters.ui.activity

import android.view.View
import animation.AnimationLayer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.view.BaseStyleController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import testsupport.openServedStyle
import testsupport.pageLayout

/** The editor's page controls on a served style of two pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorPagesTest {
    /**
     * Pages: a served two-page style opens on its first page with the next-page button shown; next shows the second
     * page (its own text), with the previous-page button, which goes back.
     */
    @Test
    fun pageButtonsSwitchPages() {
        ContentServer.start().use {
            // Only the editor is kept from the pair that openServedStyle returns.
            val editor = openServedStyle(1000105).first
            val pager = editor.findViewById<ViewPager2>(R.id.view_pager)
            val next = editor.findViewById<View>(R.id.next_page)
            val previous = editor.findViewById<View>(R.id.previous_page)
            // The button is not shown until the style has loaded, so checking the pager before
            // this could see an empty pager.
            idleUntil { next.isShown }
            assertEquals(0, pager.currentItem)
            assertFalse(previous.isShown)
            next.performClick()
            // Both conditions are awaited together, because the previous button appears as a
            // result of the page change and not at the same moment.
            idleUntil { pager.currentItem == 1 && previous.isShown }
            assertEquals(1, pager.currentItem)
            assertFalse(next.isShown)
            // The pager's first child is its internal RecyclerView, and the view holder for
            // position 1 only exists while that page is bound. The !! fails the test if it is not
            // bound.
            val shown = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
            assertEquals("Page two", pageLayout(shown)!!.layers.filterIsInstance<StyleTextLayer<*>>().single().component.text)
            // The condition is never true, so this just lets the main looper run for the whole
            // bound. The page change then settles before the previous button is tapped.
            idleUntil(1000) { false }
            previous.performClick()
            idleUntil { pager.currentItem == 0 }
            assertEquals(0, pager.currentItem)
        }
    }

    /** The editor's pages as saving and the animation previews collect them: each with its page's number and size. */
    @Test
    fun pageCookiesCarryTheirPagesNumberAndSize() {
        // The server stays up only for this block, and the style is fetched from it.
        ContentServer.start().use {
            val editor = openServedStyle(1000105).first
            val pager = editor.findViewById<ViewPager2>(R.id.view_pager)
            idleUntil { editor.findViewById<View>(R.id.next_page).isShown }
            editor.findViewById<View>(R.id.next_page).performClick()
            // The wait lasts until the second page's layout has its stylePage, so both pages are
            // loaded before they are collected.
            idleUntil { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)?.itemView?.let { pageLayout(it)?.stylePage } != null }
            // Kotlin stores a property declared with by lazy in a field named with the $delegate
            // suffix. Reading .value returns the controller, creating it first if it was never
            // used.
            val controller = (EditorActivity::class.java.getDeclaredField("styleController\$delegate").apply { isAccessible = true }.get(editor) as Lazy<*>).value
            // The method is looked up by its Java name with a primitive boolean parameter, and it
            // is called with false.
            val pages = BaseStyleController::class.java.getDeclaredMethod("getPageCookies", Boolean::class.java)
                .apply { isAccessible = true }.invoke(controller, false) as List<*>
            // The list is sorted by page number so that the order in which pages come back does
            // not matter. Each page is expected as 1080 by 1350.
            assertEquals(listOf(Triple(0, 1080, 1350), Triple(1, 1080, 1350)),
                pages.map { it as AnimationLayer; Triple(it.pageNumber, it.width, it.height) }.sortedBy { it.first })
        }
    }
}

/*
 * Drives the whole favourite flow in one Robolectric test against a local content server. It waits
 * for the "whatsnew" category in settings, opens that category's grid through MainActivity and
 * long-presses the cell whose view id is style 1000108. It then resumes the home screen and
 * follows its toolbar favourites item into FavoritesActivity. The result is checked by the view
 * ids in the favourites list, which must hold exactly that one style.
 */
package com.ixlevia.posters.ui.activity

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil

/** B6: a long press in a category grid makes a style a favourite; the toolbar's favourites item lists it. */
@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {
    @Test
    fun longPressedStyleIsListedInFavourites() {
        // use closes the server when the block ends, even when an assertion fails.
        ContentServer.start().use {
            val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = mainController.get()
            // The grid is opened only after settings report the category.
            idleUntil { App.requireSettings().getCategory("whatsnew") != null }
            main.openStyleGroup("whatsnew")
            // Robolectric records the started activity but does not launch it, so the grid is
            // built here from the intent that MainActivity started for a result.
            val grid = Robolectric.buildActivity(StylesGridActivity::class.java,
                shadowOf(main).nextStartedActivityForResult.intent).setup().get()
            val recycler = grid.findViewById<RecyclerView>(R.id.recycler)
            // Cells bind after setup, so the test polls the attached children until one carries
            // the style's id, then picks that same child for the long press.
            idleUntil { (0 until recycler.childCount).any { recycler.getChildAt(it).id == 1000108 } }
            val cell = (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { it.id == 1000108 }
            assertTrue(cell.performLongClick())

            // Back on the home screen the favourites item shows and opens the favourites screen.
            mainController.pause().resume()
            // A lambda, so every check reads the toolbar menu again instead of holding one
            // MenuItem found before the item became visible.
            val item = { main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_favorites) }
            idleUntil { item().isVisible }
            assertTrue(main.onOptionsItemSelected(item()))
            val started = shadowOf(main).nextStartedActivity
            assertEquals(FavoritesActivity::class.java.name, started.component!!.className)
            val favorites = Robolectric.buildActivity(FavoritesActivity::class.java, started).setup().get()
            val list = favorites.findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { list.childCount > 0 }
            // Exactly one child with the long-pressed style's id, so the favourite is neither
            // missing nor listed twice.
            assertEquals(listOf(1000108), (0 until list.childCount).map { list.getChildAt(it).id })
        }
    }
}

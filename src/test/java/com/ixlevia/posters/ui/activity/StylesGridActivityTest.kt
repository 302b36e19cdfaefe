package com.ixlevia.posters.ui.activity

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

/** B1: MainActivity opens the "whatsnew" category grid, which shows the category's styles from the content server. */
@RunWith(RobolectricTestRunner::class)
class StylesGridActivityTest {
    @Test
    fun categoryGridShowsItsStyles() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
            // the start loads the remote config (categories) from the content server
            idleUntil { App.requireSettings().getCategory("whatsnew") != null }
            main.openStyleGroup("whatsnew")
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(125, started.requestCode)
            val grid = Robolectric.buildActivity(StylesGridActivity::class.java, started.intent).setup().get()
            val recycler = grid.findViewById<RecyclerView>(R.id.recycler)
            idleUntil { recycler.childCount > 0 }
            val shown = (0 until recycler.childCount).map { recycler.getChildAt(it).id }
            assertTrue(shown.toString(), shown.containsAll(listOf(1000108, 1000107)))
        }
    }
}

/*
 * Starts MainActivity against a local content server and waits for the MaterialIntroView overlay
 * it adds to the window, checks the text of the overlay's first child and dismisses it with a
 * click. It then opens the drawer from the toolbar's home button and checks that the video
 * tutorials entry starts an ACTION_VIEW intent for the playlist address.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil

/** B12: on the first start MainActivity shows its help overlay; the drawer's video tutorials entry opens the playlist. */
@RunWith(RobolectricTestRunner::class)
class MainActivityHelpTest {
    @Test
    fun firstStartShowsHelpAndDrawerOpensTutorials() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
            val decor = main.window.decorView as ViewGroup
            // Looks only at the decor view's direct children and returns null until an overlay is
            // there; being a lambda, each call scans again, so the wait below sees the overlay
            // once it is added.
            val intro = { (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<MaterialIntroView>().firstOrNull() }
            idleUntil { intro() != null }
            assertEquals(main.getString(R.string.intro_started_screen), (intro()!!.getChildAt(0) as TextView).text.toString())
            intro()!!.performClick()

            // the toolbar's home button fills and opens the drawer
            shadowOf(main).clickMenuItem(android.R.id.home)
            Thread.sleep(600)
            val drawer = main.findViewById<RecyclerView>(R.id.drawerOtherOptionsRecyclerView)
            // The drawer list is measured and laid out by hand at 800 by 1600 so that its rows
            // exist as views before the entry is clicked.
            drawer.measure(0, 0)
            drawer.layout(0, 0, 800, 1600)
            main.findViewById<View>(R.id.menuVideoTutorialsTop).performClick()
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://video.example/watch?v=intro&list=tutorials", opened.dataString)
        }
    }
}

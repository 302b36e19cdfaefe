/*
 * Three tests cover MainActivity and StylesGridActivity. The first waits until the remote settings
 * know the "whatsnew" category, opens it, and builds the grid from the intent MainActivity started
 * for a result. The second does the same for "birthday" after giving the network validated
 * internet, opens a style's preview dialog, and requires its player to be playing both before and
 * after the grid pauses and resumes. The third calls getScreenSize on the application context.
 */
package com.ixlevia.posters.ui.activity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil
import viewutil.getScreenSize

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
            // The grid is started for a result, and the test pins its request code to 125.
            assertEquals(125, started.requestCode)
            val grid = Robolectric.buildActivity(StylesGridActivity::class.java, started.intent).setup().get()
            val recycler = grid.findViewById<RecyclerView>(R.id.recycler)
            idleUntil { recycler.childCount > 0 }
            // Only the children currently laid out are collected; both style ids must be among
            // them, and the assertion message lists what was shown.
            val shown = (0 until recycler.childCount).map { recycler.getChildAt(it).id }
            assertTrue(shown.toString(), shown.containsAll(listOf(1000108, 1000107)))
        }
    }

    /** B5: the "birthday" grid's video style 1000109 plays in its preview, and plays again after the screen pauses and resumes. */
    @Test
    fun videoStylePreviewPlaysAgainAfterPauseAndResume() {
        ContentServer.start().use {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            // Gives the active network the INTERNET and VALIDATED capabilities before MainActivity
            // starts, so any check of those capabilities by the app or the player passes.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
            idleUntil { App.requireSettings().getCategory("birthday") != null }
            main.openStyleGroup("birthday")
            val gridController = Robolectric.buildActivity(StylesGridActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
            val grid = gridController.get()
            idleUntil(30000) { grid.findViewById<View>(1000109) != null }
            grid.findViewById<View>(1000109).performClick()
            // Looks up the preview fragment, its PlayerView and its player again on each call and
            // returns null until all exist, so the waits keep working across the pause and resume.
            val player = { ((grid.supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) as DialogFragment?)?.view
                ?.findViewById<PlayerView>(R.id.exo_player_view))?.player }
            idleUntil(30000) { player()?.isPlaying == true }
            // Pausing and resuming the grid's controller runs onPause and onResume on the activity
            // that holds the preview dialog; the second wait requires playback to be going again
            // afterwards.
            gridController.pause().resume()
            idleUntil(30000) { player()?.isPlaying == true }
            assertTrue(player()!!.isPlaying)
        }
    }

    /** The screen size asked of the application's context, which has no display, is (0, 0), not a crash. */
    @Test
    fun screenSizeOfTheApplicationContextIsZero() {
        assertEquals(0 to 0, RuntimeEnvironment.getApplication().getScreenSize())
    }
}

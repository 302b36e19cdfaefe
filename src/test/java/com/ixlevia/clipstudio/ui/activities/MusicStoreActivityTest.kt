/*
 * Drives the music store screen against a local content server that is started once for the class.
 * openStore waits for the app's start to fill MusicPackManager from the served config, then opens
 * the store and lays out its list so that rows exist. One test reads the rows' titles and icon
 * tints. The other reports the device online, taps the first row's action button, and checks the
 * result Intent and the downloaded file.
 */
package com.ixlevia.clipstudio.ui.activities

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.MusicPackManager
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * The app's start loads the music config from the content server (MusicConfigLoader -> MusicPackManager); the
 * music store, opened as the audio dialog opens it, lists its tracks in the config's order, and a row's action
 * button downloads its track from the content server and hands its id back.
 */
@RunWith(RobolectricTestRunner::class)
class MusicStoreActivityTest {
    private fun openStore(): Pair<MusicStoreActivity, RecyclerView> {
        // On timeout the test goes on with whatever is loaded, and the later assertions fail.
        waitFor { MusicPackManager.instance.allPacks.isNotEmpty() }
        val intent = Intent(RuntimeEnvironment.getApplication(), MusicStoreActivity::class.java)
        val activity = Robolectric.buildActivity(MusicStoreActivity::class.java, intent).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is measured (0 is the UNSPECIFIED spec) and laid out at 1080x1920 by hand so
        // that getChildAt finds rows.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return activity to list
    }

    /**
     * Polls done every 100 ms for up to 15 s, idling the main looper between polls so posted work
     * runs; it returns silently on timeout.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    @Test
    fun listsTheTracksOfTheServedMusicConfig() {
        val list = openStore().second
        // Rows are read in position order, which is the config's track order.
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.packageTitle).text.toString() }
        assertEquals(listOf("Sunny day", "Confetti"), titles)
        // no track is picked yet: every row's play icon keeps its own colours, not the picked row's tint
        val tints = (0 until list.childCount).map { ImageViewCompat.getImageTintList(list.getChildAt(it).findViewById<ImageView>(R.id.stateIcon)) }
        assertEquals(listOf(null, null), tints)
    }

    @Test
    fun actionButtonDownloadsTheTrackAndReturnsItsId() {
        // the device is online
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A capability set with INTERNET, attached to the active network, makes the device report
        // itself online.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val (activity, list) = openStore()
        list.getChildAt(0).findViewById<View>(R.id.actionButton).performClick()
        // The activity finishing marks the point where its result has been set.
        waitFor { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // 501 is the id of the first listed track.
        assertEquals(501, result.resultIntent.getIntExtra("EXTRA_MUSIC_ID", -1))
        val track = MusicPackManager.instance.getPack(501)
        // The file's path is path + fileName + ".mp3", with no separator added.
        assertTrue(track.isInstalled && File(track.path + track.fileName + ".mp3").isFile)
    }

    companion object {
        /**
         * Shared by both tests: started before the first, closed after the last.
         */
        private var server: ContentServer? = null

        @BeforeClass @JvmStatic fun startServer() { server = ContentServer.start() }

        @AfterClass @JvmStatic fun stopServer() { server?.close() }
    }
}

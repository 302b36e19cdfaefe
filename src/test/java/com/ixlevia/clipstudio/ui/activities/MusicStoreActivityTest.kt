package com.ixlevia.clipstudio.ui.activities

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.MusicPackManager
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start loads the music config from the content server (MusicConfigLoader -> MusicPackManager); the
 * music store, opened as the audio dialog opens it, lists its tracks in the config's order.
 */
@RunWith(RobolectricTestRunner::class)
class MusicStoreActivityTest {
    @Test
    fun listsTheTracksOfTheServedMusicConfig() {
        val end = System.currentTimeMillis() + 15000
        while (MusicPackManager.instance.allPacks.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MusicStoreActivity::class.java)
        val activity = Robolectric.buildActivity(MusicStoreActivity::class.java, intent).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.packageTitle).text.toString() }
        assertEquals(listOf("Sunny day", "Confetti"), titles)
    }

    companion object {
        private var server: ContentServer? = null

        @BeforeClass @JvmStatic fun startServer() { server = ContentServer.start() }

        @AfterClass @JvmStatic fun stopServer() { server?.close() }
    }
}

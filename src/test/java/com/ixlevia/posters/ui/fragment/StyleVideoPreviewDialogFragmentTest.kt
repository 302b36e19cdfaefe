package com.ixlevia.posters.ui.fragment

import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import testsupport.awaitStylePage

/**
 * B5: a video style on the home screen (1000109, in the config's video_styles) opens its video preview, which plays
 * the served preview video (decrypted with the style's key); the use button opens the style's page in the editor.
 * Native graphics as in the other editor tests: the editor shows the page at the draw pass after the style's preview
 * image has loaded, which under legacy graphics often never comes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StyleVideoPreviewDialogFragmentTest {
    @Test
    fun videoPreviewPlaysAndOpensTheStyle() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
            idleUntil(30000) { main.findViewById<View>(1000109) != null }
            // past the home screen's 500 ms click debounce
            idleUntil(700) { false }
            main.findViewById<View>(1000109).performClick()
            val preview = { main.supportFragmentManager.findFragmentByTag(StyleVideoPreviewDialogFragment.TAG)?.view }
            idleUntil { preview() != null }
            val player = preview()!!.findViewById<PlayerView>(R.id.exo_player_view).player!!
            idleUntil(30000) { player.playbackState == Player.STATE_READY && player.isPlaying }
            assertTrue(player.isPlaying)
            // the one-second 96x120 clip the content server serves for the style
            val video = player.currentTracks.groups.single { it.type == C.TRACK_TYPE_VIDEO }.getTrackFormat(0)
            assertEquals(96 to 120, video.width to video.height)
            assertEquals(1000L, player.duration)
            assertEquals(View.GONE, preview()!!.findViewById<View>(R.id.placeholder).visibility)

            preview()!!.findViewById<View>(R.id.useTemplateBtn).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(EditorActivity::class.java.name, started.component!!.className)
            assertEquals(1000109, started.getIntExtra("PACK_ID", 0))
            val editor = Robolectric.buildActivity(EditorActivity::class.java, started).setup().visible().get()
            // the style's preview gives way to its page once the page is laid out
            val page = editor.awaitStylePage()
            assertEquals(listOf(BackgroundLayer::class, PhotoLayer::class, StyleTextLayer::class), page.layers.map { it::class })
            assertEquals("Party night", page.layers.filterIsInstance<StyleTextLayer<*>>().single().component.text)
        }
    }
}

package com.ixlevia.posters.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testsupport.editText
import testsupport.idleUntil
import testsupport.openServedStyle
import java.io.File
import kotlin.math.abs

/**
 * C4: the editor's save renders the edited poster into an image file, with the unpaid design's watermark at a bottom
 * corner, ShareScreenActivity shows it, and its share action sends that file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = [ShareScreenActivityTest.MediaScanner::class])
class ShareScreenActivityTest {
    /** The device's media scanner: a scanned file is known under its file uri. */
    @Implements(MediaScannerConnection::class)
    class MediaScanner {
        companion object {
            /**
             * Config lists this class under shadows, so Robolectric runs this static scanFile for
             * every test here; it reports each path as scanned at once, with a file uri of that
             * path, so code waiting on the callback goes on without a real scanner.
             */
            @Implementation @JvmStatic
            fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
                paths.forEach { callback?.onScanCompleted(it, Uri.fromFile(File(it))) }
            }
        }
    }

    @Test
    fun savedPosterIsSharedAsAnImage() {
        ContentServer.start().use {
            val (editor, page) = openServedStyle(1000104)
            editText(editor, page, "Big sale")
            shadowOf(editor).clickMenuItem(R.id.menu_action_share)
            var started: Intent? = null
            idleUntil(60000) { started = shadowOf(editor).nextStartedActivity; started != null }
            assertEquals(ShareScreenActivity::class.java.name, started!!.component!!.className)
            val uri = started!!.getParcelableArrayListExtra<Uri>("KEY_URIS_EXTRA")!!.single()
            // the text's colour (#ff5722) is on the saved poster
            val poster = BitmapFactory.decodeFile(uri.path)
            val pixels = IntArray(poster.width * poster.height).also { poster.getPixels(it, 0, poster.width, 0, 0, poster.width, poster.height) }
            // Allows about 20 either way around the text colour #ff5722: red above 235 of 255,
            // green 67..107 around 87, blue under 60 where it is 34.
            assertTrue(pixels.any { Color.red(it) > 235 && Color.green(it) in 67..107 && Color.blue(it) < 60 })
            // an unpaid design's watermark (its own colour, left of its word) lies in the poster's bottom fifth
            val mark = BitmapFactory.decodeResource(editor.resources, R.drawable.watermark_image).let { it.getPixel(it.width / 20, it.height / 2) }
            val rows = pixels.indices.filter { i -> pixels[i].let { abs(Color.red(it) - Color.red(mark)) + abs(Color.green(it) - Color.green(mark)) + abs(Color.blue(it) - Color.blue(mark)) } < 8 }
                .map { it / poster.width }
            assertTrue("watermark drawn", rows.isNotEmpty())
            assertTrue("watermark rows from ${rows.first()} of ${poster.height}", rows.first() >= poster.height * 4 / 5)

            val share = Robolectric.buildActivity(ShareScreenActivity::class.java, started).setup().get()
            assertEquals(1, share.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
            // an app on the device takes shared images
            val mail = ComponentName("com.example.mail", "com.example.mail.Send")
            shadowOf(share.packageManager).addActivityIfNotPresent(mail)
            shadowOf(share.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
            share.findViewById<View>(R.id.share).performClick()
            idleUntil { shadowOf(share).peekNextStartedActivity() != null }
            // The intent the share button starts carries the send intent under EXTRA_INTENT, so
            // the action and stream are read from that inner intent.
            val send = shadowOf(share).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
    }
}

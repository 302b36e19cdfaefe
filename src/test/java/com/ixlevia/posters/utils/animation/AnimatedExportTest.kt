package com.ixlevia.posters.utils.animation

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import animation.AnimationLayer
import app.image.writer.DecoderEntry
import app.ui.callbacks.ExportListener
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.ui.activity.AnimationEditorActivity
import com.ixlevia.posters.ui.activity.ShareScreenActivity
import com.ixlevia.posters.ui.view.AnimationStylePageLayout
import com.ixlevia.posters.ui.view.StylePageLayout
import com.ixlevia.posters.utils.PosterBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testsupport.pageLayout
import testsupport.idleUntil
import testsupport.BackendStub
import testsupport.openGeneratedDesign
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * E2: the animation editor's save exports the design as a video. Its MediaCodec builder has no GL compositor here,
 * so the editor retries with the FFmpeg builder (Debian's ffmpeg through the stand-in), as it does on a failed
 * build; the share screen shows the result, a video of the poster's proportions at the 1080 quality and of the
 * clip's length (10 s unless set).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnimatedExportTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { BackendStub.baseUrl }
    }

    /**
     * Opens a generated design's animation editor and presses its share. Gives the animation editor, the design and
     * the screen that the export started.
     */
    private fun shareAnimation(): Triple<AnimationEditorActivity, StylePageLayout, Intent?> {
        val (editor, design) = openGeneratedDesign()
        idleUntil { editor.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_action_animation)?.isVisible == true }
        shadowOf(editor).clickMenuItem(R.id.menu_action_animation)
        val animation = Robolectric.buildActivity(AnimationEditorActivity::class.java, shadowOf(editor).nextStartedActivity).setup().visible().get()
        idleUntil { (pageLayout(animation.window.decorView) as AnimationStylePageLayout?)?.isAnimating == true }
        // the device's media store: what the app writes under a new video's uri lands in a file
        (1..50).forEach { id ->
            shadowOf(animation.contentResolver).registerOutputStreamSupplier(Uri.parse("content://media/external/video/media/$id")) {
                FileOutputStream(File(animation.cacheDir, "video$id.mp4"))
            }
        }
        shadowOf(animation).clickMenuItem(R.id.menu_action_share)
        var share: Intent? = null
        idleUntil(180_000) { share = shadowOf(animation).nextStartedActivity; share != null }
        return Triple(animation, design, share)
    }

    @Test
    fun savedAnimationIsSharedAsAVideo() {
        ContentServer.start().use {
            val (animation, design, share) = shareAnimation()
            assertEquals(ShareScreenActivity::class.java.name, share!!.component!!.className)
            val uri = share!!.getParcelableArrayListExtra<Uri>("KEY_URIS_EXTRA")!!.single()
            val screen = Robolectric.buildActivity(ShareScreenActivity::class.java, share).setup().get()
            assertEquals(1, screen.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)

            val video = File(animation.cacheDir, "video${uri.lastPathSegment}.mp4")
            val probe = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-show_entries", "format=duration", "-of", "default=noprint_wrappers=1", video.path).start()
                .inputStream.bufferedReader().readLines().associate { it.substringBefore("=") to it.substringAfter("=") }
            val page = design.stylePage!!
            assertEquals(1080, probe["height"]!!.toInt())
            assertEquals(1080f * page.width / page.height, probe["width"]!!.toFloat(), 4f)
            assertEquals(10.0, probe["duration"]!!.toDouble(), 0.1)
        }
    }

    @Test
    fun theFailedMediaCodecBuildLeavesNoThreadBehind() {
        ContentServer.start().use {
            shareAnimation()
            // the MediaCodec build failed and the FFmpeg build shared the video: the first build's thread has ended
            val builderThreads = {
                Thread.getAllStackTraces().values.count { trace ->
                    trace.any { it.className == VideoPosterBuilder::class.java.name && it.methodName == "run" }
                }
            }
            idleUntil(5_000) { builderThreads() == 0 }
            assertEquals(0, builderThreads())
        }
    }

    /** A video page whose MediaCodec build fails reaches the poster builder's listener as an error, as the editor's retry needs. */
    @Test
    fun aVideoPageThatFailsToBuildIsReportedAsAnError() {
        val clip = File(RuntimeEnvironment.getApplication().cacheDir, "clip.mp4")
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=64x64:d=1", clip.path).start().waitFor()
        val background = BackgroundCookie(0, -1, clip.path, 0, -1, RectF(0f, 0f, 1f, 1f), 1f, 1f, 0f, 0f, 1f, 1f, true, 0, 1000)
        val result = CompletableFuture<Any>()
        PosterBuilder(listOf(AnimationLayer(listOf(background))), 64, 64, object : ExportListener {
            override fun onPhotosExported(pathList: List<PhotoPath>) { result.complete(pathList) }
            override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) { result.complete(ex) }
        }, useFfmpeg = false).start()
        assertTrue(result.get(60, TimeUnit.SECONDS) is Throwable)
    }

    /** A GIF slower than the video keeps showing on the output frames that do not advance it. */
    @Test
    fun aGifSlowerThanTheVideoShowsOnEveryFrame() {
        // two 1x1 frames of 100 ms each, red then blue
        val frame = { pixel: Int -> listOf(0x21, 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, pixel, 1, 0) }
        val gif = (listOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80, 0, 0, 0xff, 0, 0, 0, 0, 0xff) +
            frame(0x44) + frame(0x4c) + 0x3b).map { it.toByte() }.toByteArray()
        val decoder = StandardGifDecoder(GifBitmapProvider(BitmapPoolAdapter())).apply { read(gif) }
        val cookie = GifCookie(rect = RectF(0f, 0f, 1f, 1f), angle = 0f, duration = 200, uuid = UUID.randomUUID())
        val decoders = mapOf(cookie.hashCode() to DecoderEntry(decoder, 0, 30))
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // at 30 fps the third frame (66 ms) still shows the GIF's second frame
        repeat(3) { PosterBuilder.drawAnimationLayer(bitmap, AnimationLayer(listOf(cookie)), 8, 8, true, decoders) }
        assertEquals(Color.BLUE, bitmap.getPixel(4, 4))
    }
}

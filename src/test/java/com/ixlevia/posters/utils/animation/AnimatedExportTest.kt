package com.ixlevia.posters.utils.animation

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import animation.AnimationLayer
import app.ui.callbacks.ExportListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.SerializableRectF
import com.ixlevia.posters.data.cookie.ColorCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A poster page with two animated photo layers is exported by the animation editor's FFmpeg
 * builder (the path the editor takes where MediaCodec is not at hand): the video's frames change
 * as the layers come in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnimatedExportTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun photo(color: Int, name: String): File = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun layer(file: File, left: Float, type: AnimationType, order: Int) = PhotoCookie(
        path = file.parent + "/", name = file.name, uri = "", maskName = "", simpleStyleId = 0,
        srcRectF = SerializableRectF(RectF(0f, 0f, 1f, 1f)),
        dstRectF = SerializableRectF(RectF(left, 0.25f, left + 0.4f, 0.75f)),
        photoSideRatio = 1f, freePhoto = true, uuid = UUID.randomUUID(),
        animation = Animation(type, 600, order)
    )

    @Test
    fun twoAnimatedLayersExportToAVideoWhoseFramesChange() {
        val page = AnimationLayer(
            listOf(
                FillCookie(ColorCookie(Color.WHITE, 255, 0, UUID.randomUUID())),
                layer(photo(Color.RED, "red.png"), 0.05f, AnimationType.FADE_IN, 1),
                layer(photo(Color.BLUE, "blue.png"), 0.55f, AnimationType.MOVE, 2)
            )
        )
        val out = File(app.cacheDir, "poster.mp4")
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        val listener = object : ExportListener {
            override fun onPhotosExported(pathList: List<PhotoPath>) = done.countDown()

            override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
                failure = ex
                done.countDown()
            }
        }
        AnimatedPosterBuilder(app, listOf(page), 320, 240, null, PhotoPath.create(out.path), listener, 2000L).start()

        val end = System.currentTimeMillis() + 120_000
        while (done.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            done.await(50, TimeUnit.MILLISECONDS)
        }
        assertNull(failure)
        assertTrue(out.length() > 0)

        // One checksum per decoded frame: while the layers come in, the frames differ.
        val sums = ProcessBuilder("ffmpeg", "-v", "error", "-i", out.path, "-f", "framemd5", "-").start()
            .inputStream.bufferedReader().readLines()
            .filterNot { it.startsWith("#") }
            .map { it.substringAfterLast(",").trim() }
        assertTrue(sums.size >= 25)
        assertTrue(sums.toSet().size > 5)
    }
}

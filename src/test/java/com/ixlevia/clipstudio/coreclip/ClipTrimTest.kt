/*
 * Checks that a trimmed video clip item survives a real Intent parcel round trip and that its kept
 * range cuts the right footage. A 2 s colour clip is encoded first, two trims are added to its
 * item, and the item is put into an Intent, parcelled and read back. The interval that is read
 * back drives a second encode, and a framemd5 pass counts the cut's frames. run awaits each encode
 * through the engine's finish event on the EventBus.
 */
package com.ixlevia.clipstudio.coreclip

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem
import com.ixlevia.clipstudio.data.TrimVideoCookie
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.compound.CompoundCommand
import com.ixlevia.clipstudio.operations.VideoOperation
import ffmpeg.FFmpegActionRunner
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A trimmed clip item: its range, the result Intent that carries it, and the cut the engine makes from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClipTrimTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts a task and blocks until the FFMPEG_Event reporting id as finished arrives, then
     * returns its exit code; after 60 s without one, -1 comes back and the caller's
     * assertEquals(0, ...) fails.
     */
    private fun run(id: String, start: () -> Unit): Int {
        val finished = CountDownLatch(1)
        var exitCode = -1
        val subscriber = object {
            @Subscribe
            fun onEvent(event: FFMPEG_Event) {
                if (event.isFinished && event.taskGuid == id) {
                    exitCode = event.exitCode
                    finished.countDown()
                }
            }
        }
        EventBus.getDefault().register(subscriber)
        try {
            start()
            finished.await(60, TimeUnit.SECONDS)
        } finally {
            // Unregistered in finally so that a throwing start() does not leave the subscriber on
            // the default bus.
            EventBus.getDefault().unregister(subscriber)
        }
        return exitCode
    }

    @Test
    fun trimmedClipCarriesItsRangeToTheCut() {
        val source = File(app.cacheDir, "source.mp4")
        assertEquals(0, run("source") {
            FFmpegActionRunner.queueComplexAction("source", app, CompoundCommand()
                .addColorSource(0xFF2050A0.toInt(), "c", 64, 48).setVideoMap("c")
                .setVideoEncoder(CompoundCommand.VideoEncoder.h264).setDuration(2000).setOutputPath(source.path))
        })

        // 64x48 and 2000 ms match the clip encoded above.
        val item = ClipVideoItem(source.path, Uri.fromFile(source), 64, 48, 2000, 0)
        item.addOperation(VideoOperation(3, TrimVideoCookie(item.id, 0.1f, 0.9f)))
        // a later trim replaces the earlier one
        item.addOperation(VideoOperation(3, TrimVideoCookie(item.id, 0.25f, 0.75f)))
        // Writing the Intent into a Parcel and recreating it from offset 0 sends the item through
        // real serialisation rather than in-memory extras.
        val parcel = Parcel.obtain()
        Intent().also { ClipItem.putInIntent(it, item) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val result = ClipItem.fromIntent(Intent.CREATOR.createFromParcel(parcel)) as ClipVideoItem
        // 0.25 and 0.75 of 2000 ms give 500 and 1500 ms, a 1000 ms duration; the earlier 0.1–0.9
        // trim would have given 200 and 1800.
        assertEquals(500L, result.interval.timeStart)
        assertEquals(1500L, result.interval.timeEnd)
        assertEquals(1000L, result.duration)

        val cut = File(app.cacheDir, "cut.mp4")
        assertEquals(0, run("cut") {
            // The trim is passed as a start (500 ms) and a duration (1000 ms), not an end.
            FFmpegActionRunner.queueComplexAction("cut", app, CompoundCommand()
                .addVideoSource(source.path, "v").setSourceTrim("v", result.interval.timeStart, result.interval.duration)
                .setVideoMap("v").setVideoEncoder(CompoundCommand.VideoEncoder.h264).setOutputPath(cut.path))
        })
        val md5 = File(app.cacheDir, "cut.md5")
        assertEquals(0, run("md5") {
            FFmpegActionRunner.queuePureAction("md5", app, null, arrayListOf("-i", cut.path, "-f", "framemd5", md5.path))
        })
        // framemd5 writes one line per frame after its # header lines; 25 frames is 1 s at the
        // colour source's default 25 frames per second.
        assertEquals(25, md5.readLines().count { !it.startsWith("#") })
    }
}

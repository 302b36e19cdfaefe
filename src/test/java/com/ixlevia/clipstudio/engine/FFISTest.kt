/*
 * Runs the FFIS service under Robolectric as a bound client would. A Messenger client receives
 * FFMPEG_Event progress and finish messages, while a frame builder thread writes PNG frames into a
 * registered ffmpeg pipe. The finished file is then probed and checksummed. runQueued drives each
 * queued job: it hands the recorded start intent to onHandleIntent, then pumps the main looper,
 * where the client's handler appends events to the shared events list that the assertions read.
 */
package com.ixlevia.clipstudio.engine

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.ixlevia.clipstudio.engine.compound.CompoundCommand
import com.ixlevia.clipstudio.engine.compound.FormatFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** The FFmpeg service end to end: frames piped into ffmpeg, progress and finish events to a bound client, ffprobe. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class FFISTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Filled on the main looper by the client's handler; it is read only after runQueued returns.
     */
    private val events = ArrayList<FFMPEG_Event>()

    /** 25 PNG frames, each a different grey. */
    class GreyFrames(private val pipe: String) : IFrameBuilder {
        // Closing the stream when use ends is what ends ffmpeg's input; the greys run 0, 10, ...,
        // 240.
        override fun run() {
            FileOutputStream(pipe).use { out: OutputStream ->
                val frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
                for (i in 0 until 25) {
                    frame.eraseColor(Color.rgb(i * 10, i * 10, i * 10))
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }
        }
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {}
    }

    private fun runQueued(service: FFIS, uuid: String) {
        // Robolectric records started services instead of running them, so the intent queued by
        // FFIS.queueComplex or queuePure is fetched and handled here directly.
        service.onHandleIntent(shadowOf(app).nextStartedService)
        val deadline = System.currentTimeMillis() + 60_000
        // Waits up to 60 s for this task's finish event, idling the main looper so messages reach
        // the client handler; on timeout it just returns.
        while (events.none { it.isFinished && it.taskGuid == uuid } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun buildsVideoFromPipedFramesAndProbesIt() {
        val service = Robolectric.buildService(FFIS::class.java).create().get()
        val client = Messenger(Handler(Looper.getMainLooper()) { msg ->
            events.add(msg.data.getParcelable("FFMPEG_Event")!!)
            true
        })
        // Sends the service's binder a message whose replyTo is the client, through which the
        // later events arrive.
        Messenger(service.onBind(null)).send(Message.obtain(null, 1).apply { replyTo = client })
        shadowOf(Looper.getMainLooper()).idle()

        val out = File(app.cacheDir, "frames.mp4")
        // Returns the path of a new named pipe, which the frame builder writes into and ffmpeg
        // reads from.
        val pipe = FFmpegKitConfig.registerNewFFmpegPipe(app)
        val frames = GreyFrames(pipe)
        val command = CompoundCommand()
            .addFrameBuilderSource(frames, "25", "src")
            .addFormatFilter("src", FormatFilter.PixFormat.yuv420p, "vidout")
            .setVideoMap("vidout")
            .setAudioMap(null)
            .setVideoEncoder(CompoundCommand.VideoEncoder.h264)
            .addPreset(CompoundCommand.H264Preset.ultrafast)
            .setOutputPath(out.path)
        // The pipe path is attached to the command; after the run the pipe file must no longer
        // exist.
        command.tag = pipe
        // Started before the job because writing to a FIFO blocks until a reader opens it, so the
        // writer needs its own thread.
        Thread(frames).start()
        FFIS.queueComplex("build", app, command)
        runQueued(service, "build")

        assertEquals(0, events.last { it.taskGuid == "build" && it.isFinished }.exitCode)
        // ffmpeg's last progress line: all 25 frames, and time in ms (1 s at 25 fps)
        val last = events.last { it.taskGuid == "build" && it.progress != null }.progress!!
        assertEquals(25, last.videoFrameNumber)
        // 25 frames at 25 fps last 1 s; the check allows 100 ms either side of 1000 ms.
        assertTrue(last.time in 900..1100)
        assertTrue(!File(pipe).exists())
        // A synchronous probe; with setAudioMap(null) the file holds only the h264 video stream.
        val info = FFIS.getMediaInformation(app, "probe", out.path)
        assertEquals(listOf("video" to "h264"), info.streams.map { it.type to it.codec })

        // one checksum per decoded frame: the grey changes, so the checksums do too
        val md5 = File(app.cacheDir, "frames.md5")
        FFIS.queuePure("md5", app, null, arrayListOf("-i", out.path, "-f", "framemd5", md5.path))
        runQueued(service, "md5")
        // Each framemd5 data line ends with the frame's hash after its last comma.
        val sums = md5.readLines().filter { !it.startsWith("#") }.map { it.substringAfterLast(",").trim() }
        assertEquals(25, sums.size)
        // At least 21 distinct hashes among the 25 frames are required, not all 25.
        assertTrue(sums.toSet().size > 20)
    }
}

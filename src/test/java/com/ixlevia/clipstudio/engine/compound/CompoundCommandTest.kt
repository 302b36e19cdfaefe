/*
 * Tests the ffmpeg argument lists CompoundCommand builds and the ids it rejects, then runs one
 * built command through ffmpeg. Sources get input indices in the order they are added, and filter
 * steps refer to sources or to earlier outputs by id. buildArgs emits inputs, one -filter_complex
 * chain, the -map options, codec and duration options, and then the output path. The last test
 * queues the overlay command on FFmpegActionRunner, waits for its finish event on the EventBus and
 * probes the result.
 */
package com.ixlevia.clipstudio.engine.compound

import android.app.Application
import android.os.Parcel
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.IFrameBuilder
import ffmpeg.FFmpegActionRunner
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The ffmpeg argument lists CompoundCommand builds, and what ffmpeg makes of them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompoundCommandTest {
    /**
     * A frame builder that produces nothing; only its presence as a source matters to these tests.
     */
    private object NoFrames : IFrameBuilder {
        override fun run() {}
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {}
    }

    /**
     * Inputs 0 (bg), 1 (top) and 2 (quiet), in the order added; every later step names them by id.
     */
    private fun overlayOnColour(output: String) = CompoundCommand()
        .addColorSource(0xFF336699.toInt(), "bg", 64, 48)
        .addColorSource(0xFFFF0000.toInt(), "top", 16, 16)
        .addSilentSource(CompoundCommand.ASampleRate.K44, "quiet")
        .setSourceTrim("quiet", 250, 1500)
        .addCrop("top", 12, 10, 2, 0, "cut")
        .addOverlay("bg", "cut", 40, 30, 8, 4, 500, "ov")
        .addVolume("quiet", 0.5, "vol")
        .setVideoMap("ov")
        .setAudioMap("vol")
        .setVideoEncoder(CompoundCommand.VideoEncoder.h264)
        .setAudioEncoder(CompoundCommand.AudioEncoder.AAC)
        .setDuration(1000)
        .setOutputPath(output)

    @Test
    fun buildsInputsThenFilterGraphThenMapsThenOutput() {
        // Trace: the 250/1500 ms trim becomes -ss 0.25 -t 1.5 before that input's -i; the overlay
        // gets an intermediate scale labelled _midlecut, and its 500 ms start becomes
        // enable=gte(t,0.5) with the comma backslash-escaped; setDuration(1000) becomes the
        // output's -t 1.0; each step's output id becomes the bracketed label that -map uses.
        assertEquals(listOf(
            "-fflags", "+igndts",
            "-f", "lavfi", "-i", "color=#336699:64x48",
            "-f", "lavfi", "-i", "color=#FF0000:16x16",
            "-f", "lavfi", "-ss", "0.25", "-t", "1.5", "-i", "anullsrc=channel_layout=stereo:sample_rate=44100",
            "-filter_complex",
            "[1:v]crop=10:10:2:0,setsar=1:1[cut];" +
                "[cut]scale=32:26[_midlecut];[0:v][_midlecut]overlay=8:4:enable=gte(t\\,0.5)[ov];" +
                "[2:a]volume=0.5[vol]",
            "-map", "[ov]", "-map", "[vol]",
            "-c:v", "libx264", "-c:a", "aac", "-t", "1.0",
            "out.mp4"), overlayOnColour("out.mp4").buildArgs())
    }

    @Test
    fun mapsSourcesDirectlyAndReadsFramesFromThePipe() {
        val piped = CompoundCommand()
            .addFrameBuilderSource(NoFrames, "25", "frames")
            .addAudioSource("music.mp3", "music")
            .setVideoMap("frames")
            .setAudioMap("music")
            .setOutputPath("out.mp4")
        // A frame builder source reads image2pipe input from -pipe at the given rate; sources
        // mapped without a filter appear as index:stream (0:v, 1:a); with no audio encoder a
        // mapped audio stream is copied, and with no audio map -an is added; no video encoder
        // gives no -c:v.
        assertEquals(listOf("-fflags", "+igndts",
            "-f", "image2pipe", "-thread_queue_size", "1024", "-framerate", "25", "-i", "-pipe",
            "-i", "music.mp3",
            "-map", "0:v", "-map", "1:a", "-c:a", "copy", "out.mp4"), piped.buildArgs())
        assertEquals(listOf("-fflags", "+igndts", "-i", "in.mp4", "-map", "0:v", "-an", "out.mp4"),
            CompoundCommand().addVideoSource("in.mp4", "v").setVideoMap("v").setOutputPath("out.mp4").buildArgs())
    }

    @Test
    fun rejectsIdsThatDoNotResolve() {
        val command = CompoundCommand().addVideoSource("in.mp4", "v").addAudioSource("a.mp3", "a")
        // Each id must exist and be of the right kind: crop takes a video id, volume an audio id.
        assertThrows(CCException::class.java) { command.addCrop("a", 0, 0, 1, 1, "c") }
        assertThrows(CCException::class.java) { command.addVolume("v", 1.0, "vol") }
        assertThrows(CCException::class.java) { command.addVolume("missing", 1.0, "vol2") }
        // Source ids must be unique, and a is already the audio source.
        assertThrows(CCException::class.java) { command.addVideoSource("b.mp4", "a") }
        assertThrows(CCException::class.java) { command.setVideoMap("nothing") }
        assertThrows(CCException::class.java) { command.addConcat(listOf("a"), null) }
        // buildArgs fails with no map or output path set, and also when only an output path is
        // set.
        assertThrows(CCException::class.java) { command.buildArgs() }
        assertThrows(CCException::class.java) { CompoundCommand().setOutputPath("out.mp4").buildArgs() }
        // One frame builder source is accepted and a second is rejected, so a command has at most
        // one piped input.
        command.addFrameBuilderSource(NoFrames, null, "f1")
        assertThrows(CCException::class.java) { command.addFrameBuilderSource(NoFrames, null, "f2") }
    }

    @Test
    fun ffmpegEncodesTheBuiltCommandThroughTheActionRunner() {
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "overlay.mp4")
        val finished = CountDownLatch(1)
        var exitCode = -1
        val subscriber = object {
            @Subscribe
            fun onEvent(event: FFMPEG_Event) {
                if (event.isFinished && event.taskGuid == "overlay") {
                    exitCode = event.exitCode
                    finished.countDown()
                }
            }
        }
        EventBus.getDefault().register(subscriber)
        try {
            FFmpegActionRunner.queueComplexAction("overlay", RuntimeEnvironment.getApplication(), overlayOnColour(out.path))
            finished.await(60, TimeUnit.SECONDS)
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
        // -1 is left if no finish event came within 60 seconds.
        assertEquals(0, exitCode)
        val info = FFmpegActionRunner.getMediaInformation(RuntimeEnvironment.getApplication(), "probe", out.path)
        // Streams follow the order of the -map options: video from [ov], then audio from [vol].
        assertEquals(listOf("video" to "h264", "audio" to "aac"), info.streams.map { it.type to it.codec })
    }
}

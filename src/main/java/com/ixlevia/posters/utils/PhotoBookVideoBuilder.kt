/*
 * Exports animation layers as an MP4 with optional background audio, in two stages on one worker
 * thread. encodeVideo renders frames on a second thread through PhotoBookFrameBuilder and
 * transcodes them, via BookFrameProvider, into a silent intermediate video; the transcoder
 * callbacks arrive on the worker's Looper. On completion, buildVideo queues an FFmpeg compound
 * command that copies that video stream and adds trimmed, volume-scaled and faded audio. It then
 * blocks until an EventBus FFMPEG_Event marks the command finished. The result is copied to
 * resultFilePhotoPath, intermediates are deleted, and progress is posted as 0–90 for transcoding
 * and 90–100 for FFmpeg.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.transform.VideoSizeTransform
import app.ui.callbacks.ExportListener
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.compound.CompoundCommand
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.StylePages
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import animation.AnimationLayer
import events.BuildProgressEvent
import ffmpeg.FFmpegActionRunner
import logging.Logger
import media.track.BitmapProvider
import media.track.BlankVideoTrack
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import sources.BitmapTrackSource
import sources.ColorTrackSource
import app.context.StudioLib
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min

class PhotoBookVideoBuilder(
    private val pageCookies: List<AnimationLayer>,
    private val width: Int,
    private val height: Int,
    private val audio: AudioCookie?,
    private val resultFilePhotoPath: PhotoPath,
    private val speed: Float,
    private val callback: ExportListener?,
    private val useFfmpeg: Boolean,
    private val frameRate: Int) : Runnable {

    /**
     * Every intermediate file (the silent video, temp audio and FFmpeg output) is created in this
     * directory.
     */
    private val outputDir: String = FileIOTools.getDataDirWithFreeSpaceCheck(StudioLib.getAppContext())
    /**
     * Total length in milliseconds, one second per page scaled by speed; for example, 4 pages at
     * speed 1.5 give 6000 ms. This value drives the blank track, the FFmpeg duration and the
     * progress math.
     */
    private val durationMs = (pageCookies.size * 1000 * speed).toLong()
    private val tempFiles = mutableListOf<File>()
    /**
     * Set by prepareAudio only when it writes a copied or decrypted track, so that removeTempFiles
     * deletes that file too.
     */
    private var tempAudioFile: File? = null
    private val context = StudioLib.getAppContext()
    /**
     * Path of the silent transcoded video; encodeVideo must set it before buildVideo uses it as
     * the FFmpeg video source.
     */
    private var outputPath = ""

    /**
     * Written by awaitCommand on the worker thread and read by the EventBus async handler, so that
     * progress events from other FFmpeg tasks are ignored.
     */
    @Volatile
    private var currentCommandId = ""
    /**
     * Filled from the EventBus thread and polled by awaitCommand on the worker thread, hence a
     * concurrent list.
     */
    private val completedCommandIds = CopyOnWriteArrayList<String>()

    companion object {

        // Kept in the companion, so it is shared by every builder instance; the frame thread sets
        // it and BookFrameProvider rethrows it.
        @Volatile
        private var lastError: Throwable? = null
    }

    /**
     * Runs inside onTranscodeCompleted on the worker thread and blocks until FFmpeg finishes. It
     * returns the path of the final muxed file, or throws so that the listener's catch reports the
     * error.
     */
    private fun buildVideo(): String {
        val command = CompoundCommand()

        // add audio
        val audioCookie  = audio
        // Audio is added only when a cookie exists and its type is not NONE; otherwise the audio
        // map is set to null.
        if (audioCookie != null && audioCookie.clipAudioType !== ClipAudioType.NONE) {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            val audioPath = prepareAudio(audioCookie)
            val audioDuration = try {
                mediaMetadataRetriever.setDataSource(audioPath)
                // A missing duration makes this throw, which aborts the export through the
                // caller's catch.
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            } finally {
                mediaMetadataRetriever.release()
            }
            // Looping applies only when repeat is set and the track is shorter than the video.
            if (audioCookie.repeat && audioDuration < durationMs) {
                // Example: a 5000 ms video with 2000 ms of audio gives n = 2. The inclusive range
                // 0..n adds three trimmed copies (6000 ms), which are concatenated as asrc and
                // later cut to 5000 ms.
                val n = durationMs / audioDuration
                val ids = ArrayList<String>()
                for (i in 0..n) {
                    val id = "a_repeat_$i"
                    command.addAudioVideoSourceDefault(audioPath, id)
                        .setSourceTrim(id, 0, audioDuration)
                    ids.add(id)
                }
                command.addConcat(ids, "asrc")
            } else {
                command.addAudioSource(audioPath, "asrc")
            }

            // Without repeat, the audio stops at whichever ends first; for example, 4000 ms of
            // audio under a 6000 ms video gives 4000.
            val audioEnd = if (audioCookie.repeat) durationMs else min(durationMs, audioDuration)
            // Fades last 1500 ms unless the audio is shorter than 3000 ms, in which case half its
            // length is used; for example, 2000 ms gives 1000.
            val fadeDuration = if (1500 * 2L > audioEnd) audioEnd / 2 else 1500L
            // Volume is a percentage turned into a factor, so 80 becomes 0.8.
            command
                .addAudioTrim("asrc", 0, audioEnd.toInt(), true, "asrc_trimmed")
                .addVolume("asrc_trimmed", (audioCookie.volume / 100.0), "volume_aout")
                .addCut("volume_aout", 0, fadeDuration, audioEnd, fadeDuration, "volume_fade_aout")
            command.setAudioMap("volume_fade_aout")

        } else {
            command.setAudioMap(null)

        }

        // add video
        val resultVideoFile = File(outputDir, FileIOTools.getNewFileName() + ".mp4")

        // The video stream is copied without re-encoding, the audio is encoded to AAC, and the
        // output is limited to durationMs.
        command.addVideoSource(outputPath, "video_src")
            .setVideoMap("video_src")
            .addArgs("-c:v", "copy")
            .setAudioEncoder(CompoundCommand.AudioEncoder.AAC)
            .setDuration(durationMs)
            .setOutputPath(resultVideoFile.absolutePath)

        // A fresh id ties this command to its FFMPEG_Event notifications, and awaitCommand waits
        // for that id.
        val sessionId = UUID.randomUUID().toString()
        FFmpegActionRunner.queueComplexAction(sessionId, App.getInstance().applicationContext, command)
        awaitCommand(sessionId)

        // No further FFmpeg events are needed once the command has finished; unregisterEvents
        // later checks registration, so calling it afterwards does nothing.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        return resultVideoFile.absolutePath
    }

    /**
     * Returns a path FFmpeg can read. Content behind a non-empty URI is copied to a temp MP3, and
     * a THEME track outside debug mode is decrypted to a temp MP3. Any other track is used from
     * its path directly.
     */
    private fun prepareAudio(audioCookie: AudioCookie): String {
        if (!audioCookie.audioPath?.uri.isNullOrEmpty()) {
            val file = File(outputDir, FileIOTools.getNewFileName() + ".mp3")
            tempAudioFile = file
            file.createNewFile()

            val input = FileIOTools.openStream(context, "", audioCookie.audioPath!!.uri!!)
            FileIOTools.copy(input, file.outputStream())
            return file.path

        } else if (audioCookie.clipAudioType === ClipAudioType.THEME && !StudioLib.isDebugMode()) {
            val file = File(outputDir, FileIOTools.getNewFileName() + ".mp3")
            tempAudioFile = file
            file.createNewFile()

            val audioPath = audioCookie.audioPath!!.path
            val keyName = File(audioPath).nameWithoutExtension
            val audioInput = FileIOTools.openStream(context, audioPath, "")
            // The key is looked up through NDKBridge by the asset's file name without its
            // extension, and its bytes feed the stream cipher.
            val key = NDKBridge().getKey(keyName)
            val input = DecryptingInputStream(audioInput, KeyStreamCipher(key.toByteArray()))
            FileIOTools.copy(input, FileOutputStream(file))

            return file.path
        } else {
            return audioCookie.audioPath!!.path
        }
    }

    /**
     * A non-empty destination URI takes precedence; otherwise the file is copied to the
     * destination path.
     */
    private fun copyOutputToDestination(outFilePath: String) {
        resultFilePhotoPath.uri?.let {
            if (it.isNotEmpty()) {
                FileIOTools.copy(outFilePath, Uri.parse(it))
                return
            }
        }
        FileIOTools.copyFile(outFilePath, resultFilePhotoPath.path)
    }

    /**
     * Must run on a thread with a prepared Looper, because the transcoder's listener Handler is
     * bound to Looper.myLooper(), so every callback and the blocking buildVideo run on that
     * thread.
     */
    private fun encodeVideo() {
        outputPath = File(outputDir, FileIOTools.getNewFileName() + ".mp4").absolutePath

        // Registered before transcoding starts, so that FFmpeg events from buildVideo reach
        // onMessageEvent.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)

        val poster = StylePages(width, height, pageCookies)
        val builder = PhotoBookFrameBuilder(poster, durationMs, PhotoBookFrameBuilder.SaveFormat.BITMAP, "uuid", frameRate)

        // Frames are produced on a separate thread while the transcoder pulls them through
        // BookFrameProvider. A failure there is stored in lastError, which the provider rethrows;
        // an earlier export's error is cleared first.
        lastError = null
        Thread {
            try {
                builder.setContext(context)
                builder.run()
            } catch (e: Exception) {
                lastError = e
            }
        }.start()

        // transcode frames to video
        val provider = BookFrameProvider(builder) { lastError }
        val videoTranscoder = Transcoder.into(outputPath)

        videoTranscoder.addDataSource(TrackType.VIDEO, BlankVideoTrack(1000 * durationMs, width, height, frameRate))
        videoTranscoder.addDataSource(BitmapTrackSource(provider, 1))
        videoTranscoder.addDataSource(ColorTrackSource(Color.WHITE, Color.WHITE))

        // The transform reports the size it actually settles on, which is logged next to the
        // requested width and height.
        videoTranscoder.setVideoTrackStrategy(DefaultVideoStrategy.Builder(VideoSizeTransform(width, height, "video/avc") { resultWidth, resultHeight ->
            StudioLib.logEventMap(
                "video_size_changed",
                mapOf(
                    "requested_width" to width.toString(),
                    "requested_height" to height.toString(),
                    "result_width" to resultWidth.toString(),
                    "result_height" to resultHeight.toString()
                )
            )
        })
            .frameRate(frameRate)
            .build())
            .setListener(object : TranscoderListener {
                override fun onTranscodeCompleted(successCode: Int) {
                    try {
                        // Order matters: mux the audio, copy the result to the destination, then
                        // delete the FFmpeg output and the silent video together with the temp
                        // audio.
                        val filePath = buildVideo()
                        copyOutputToDestination(filePath)
                        removeTempFiles(filePath)
                        removeTempFiles(outputPath)

                        StudioLib.logEventPairs("build_video_finish_v2", arrayOf("result", "completed"))

                        // Listeners receive resultFilePhotoPath, the destination, not the
                        // intermediate file.
                        callback?.onPhotosExported(listOf(resultFilePhotoPath))
                    } catch (ex: Throwable) {
                        Logger.logError(ex, "PhotoBookBuilder Error")
                        removeTempFiles(outputPath)
                        StudioLib.logEventPairs("build_video_finish_v2", arrayOf("result", "error"))
                        callback?.onExportError(ex, null, false)
                    } finally {
                        unregisterEvents()
                        // Quitting the looper ends Looper.loop() in run, so the worker thread
                        // exits; each listener outcome does this.
                        Looper.myLooper()?.quit()
                    }
                }

                override fun onTranscodeCanceled() {
                    removeTempFiles(outputPath)

                    StudioLib.logEventPairs("build_video_finish_v2", arrayOf("result", "canceled"))
                    unregisterEvents()
                    Looper.myLooper()?.quit()
                }

                override fun onTranscodeProgress(progress: Double) {
                    // Transcoding fills the first 90 percent, so 0.5 becomes 45; FFmpeg progress
                    // covers the rest.
                    postProgress((progress * 90).toInt())
                }

                override fun onTranscodeFailed(exception: Throwable) {
                    callback?.onExportError(exception, null, false)

                    StudioLib.logEventPairs("build_video_finish_v2", arrayOf("result", "error"))

                    removeTempFiles(outputPath)
                    unregisterEvents()
                    Looper.myLooper()?.quit()
                }

            })
            .setListenerHandler(Handler(Looper.myLooper()!!))
            .transcode()
    }

    // Blocks until the FFmpeg task with this id reports completion
    private fun awaitCommand(uuid: String) {
        currentCommandId = uuid
        // Polls every 300 ms. Interrupts are swallowed, so the loop ends only when the id appears
        // in completedCommandIds.
        while (!completedCommandIds.contains(uuid)) {
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                // ignore
            }
        }
    }

    /**
     * Deletes the given file plus any temp audio; onTranscodeCompleted calls it twice, once for
     * each intermediate video.
     */
    private fun removeTempFiles(outFilePath: String) {
        FileIOTools.removeFile(StudioLib.getAppContext(), outFilePath)
        tempAudioFile?.let { file -> FileIOTools.removeFile(StudioLib.getAppContext(), file.path) }
        tempFiles.forEach { file -> FileIOTools.removeFile(StudioLib.getAppContext(), file.path) }
    }

    /**
     * Progress goes out as a BuildProgressEvent on the default EventBus, on whichever thread calls
     * this.
     */
    private fun postProgress(progress: Int) {
        org.greenrobot.eventbus.EventBus.getDefault().post(BuildProgressEvent(progress))
    }

    private fun unregisterEvents() {
        val bus = org.greenrobot.eventbus.EventBus.getDefault()
        if (bus.isRegistered(this)) bus.unregister(this)
    }

    /**
     * ASYNC mode delivers events on a background thread, so they arrive while the worker is
     * blocked in awaitCommand.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: FFMPEG_Event) {
        if (event.isFinished) {
            postProgress(100)
            // The id of any finished task is recorded, and 100 is posted whichever task finished.
            completedCommandIds.add(event.taskGuid!!)
        } else if (event.progress != null) {
            if (event.taskGuid == currentCommandId) {
                // Maps FFmpeg's processed time into 90–100; for example, 3000 ms of a 6000 ms
                // video gives 5 and posts 95. Values above 10 are not posted.
                var increase = (10f * event.progress!!.time / durationMs).toInt()
                if (increase <= 10) {
                    increase += 90
                    postProgress(increase)
                }
            }
        }
    }

    /**
     * Runs the export on a new thread, which owns the Looper that run prepares.
     */
    fun start() {
        Thread(this).start()
    }

    override fun run() {
        // A Looper must exist before encodeVideo builds the listener Handler.
        Looper.prepare()
        try {
            encodeVideo()
        } catch (ex: Throwable) {
            Logger.logError(ex, "PhotoBookBuilder Error")
            // A synchronous failure in encodeVideo is reported here and the shared error is
            // cleared. The looper is then quit, so loop() below returns at once.
            callback?.onExportError(ex, "", false)
            lastError = null
            unregisterEvents()
            Looper.myLooper()?.quit()
        }
        // Blocks, dispatching transcoder callbacks, until a listener method or the catch above
        // quits the looper.
        Looper.loop()
    }
}


/**
 * Feeds the transcoder frames from PhotoBookFrameBuilder; error supplies any failure recorded by
 * the frame thread, so a waiting call rethrows it.
 */
class BookFrameProvider(private val builder: PhotoBookFrameBuilder, private val error: () -> Throwable?) : BitmapProvider {

    override fun getBitmap(): Bitmap {
        // When no frame is ready, the builder is flagged via setFrameConsumed(true). The provider
        // then polls every 5 ms until a frame is ready or the frame builder has failed.
        if (!builder.isFrameReady) {
            builder.setFrameConsumed(true)
        }
        while (!builder.isFrameReady) {
            error()?.let { throw it }
            Thread.sleep(5)
        }
        return builder.frameBitmap
    }

}

/*
 * Turns a list of page cookies into a video file, working on its own looper thread. A second
 * thread renders frames through PhotoBookFrameBuilder, and a Transcoder pulls them through
 * FrameProvider and encodes them into an intermediate MP4 that has no audio. When transcoding
 * completes, the listener muxes that file with an optional prepared audio track through an FFmpeg
 * compound command, copies the result to the requested destination, deletes temporary files and
 * reports to the callback. Progress is posted on EventBus, from 0 to 90 during transcoding and
 * from 90 to 100 from FFmpeg statistics, and FFmpeg completion reaches waitForSession through
 * onMessageEvent and completedSessions.
 */
package com.ixlevia.posters.utils

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.clipstudio.engine.FFIS
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.compound.CompoundCommand
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.StylePages
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import crypto.DecryptingStream
import crypto.DecryptionKey
import callback.ResultCallback
import logging.Logger
import resize.VideoEncoderConfig
import events.BuildProgressEvent as ProgressEvent
import source.BlankVideoSource
import track.FrameSourceTrack
import track.NullTrack
import app.context.StudioLib as AppContextHolder
import cookie.PageCookie
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * run must execute on a thread of its own, which start provides, because it prepares and loops a
 * Looper that delivers the Transcoder callbacks.
 */
class PhotoBookBuilder(
    private val pageCookies: List<PageCookie>,
    private val width: Int,
    private val height: Int,
    private val audio: AudioCookie?,
    private val resultFilePhotoPath: PhotoPath,
    private val speed: Float,
    private val callback: ResultCallback?,
    private val useFfmpeg: Boolean,
    private val frameRate: Int,
) : Runnable {

    private val outputDir = FileIOTools.getDataDirWithFreeSpaceCheck(AppContextHolder.getAppContext())
    /**
     * Path of the intermediate video; it is set in encodeVideo, used as FFmpeg's video input and
     * deleted afterwards.
     */
    private var outputFilePath: String = ""
    private val tempFiles = ArrayList<File>()
    private val context = AppContextHolder.getAppContext()
    /**
     * Each page lasts 1000 ms scaled by speed, and the Float product is truncated by toLong; for
     * example, 12 pages at speed 1.5 give 18000 ms.
     */
    private val durationMs = (pageCookies.size * 1000 * speed).toLong()
    /**
     * FFmpeg events add ids here from EventBus async threads while waitForSession polls it from
     * the muxing thread, so it needs a thread-safe list.
     */
    private val completedSessions = CopyOnWriteArrayList<String>()
    /**
     * Holds the copy made by prepareAudio for removeTempFiles; it stays null when the audio is
     * read from its original path.
     */
    private var tempAudioFile: File? = null

    /**
     * Volatile because it is written on the muxing thread and read in onMessageEvent on an async
     * thread, where it filters progress statistics.
     */
    @Volatile private var activeSessionId: String = ""

    // Muxes the rendered video with the prepared audio track via FFmpeg and returns the muxed file path.
    private fun buildVideoFile(): String {
        val cmd = CompoundCommand()

        // An audio type of NONE is handled the same as no audio, so the output gets no audio
        // stream.
        if (audio != null && audio.type != ClipAudioType.NONE) {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            val audioFilePath = prepareAudio(audio)
            // The retriever is released even when parsing fails, and a missing duration key throws
            // through the non-null assertion.
            val audioDuration: Long = try {
                mediaMetadataRetriever.setDataSource(audioFilePath)
                java.lang.Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!)
            } finally {
                mediaMetadataRetriever.release()
            }

            if (audio.isLooped && audioDuration < durationMs) {
                // Repeat the audio until it covers the whole video
                val garbage = mutableListOf<String>()

                // The range is inclusive, so it adds durationMs / audioDuration + 1 copies; for
                // example, an 18000 ms video with 5000 ms audio gets 4 copies, 20000 ms in all,
                // which the later trim cuts to 18000.
                for (i in 0..(durationMs / audioDuration)) {
                    val currSrc = "a_repeat_$i"
                    cmd
                        .addInput(audioFilePath, currSrc)
                        .trimInput(currSrc, 0, audioDuration)

                    garbage.add(currSrc)
                }
                cmd.concatInputs(garbage, "asrc")
            } else {
                cmd.addAudioInput(audioFilePath, "asrc")
            }

            // Audio that is not looped and is shorter than the video ends early; for example, 7000
            // ms of audio under an 18000 ms video gives a 7000 ms target.
            val targetDuration = if (audio.isLooped) durationMs else min(durationMs, audioDuration)
            // Fade-in and fade-out last 1500 ms each unless the target is under 3000 ms, in which
            // case each lasts half the target; for example, a 2400 ms target gives 1200 ms fades.
            val fadeTime = if (2 * 1500L > targetDuration) {
                targetDuration / 2
            } else 1500L

            // The steps run in order: trim to the target, scale the volume from a percentage (80
            // becomes 0.8), then fade both ends. Each step feeds its output label to the next.
            cmd.trimAudio("asrc", 0, targetDuration.toInt(), true, "asrc_trimmed")
                .adjustVolume("asrc_trimmed", audio.volume / 100.0, "volume_aout")
                .fadeAudio("volume_aout", 0, fadeTime, targetDuration, fadeTime, "volume_fade_aout")
            cmd.setAudioOutput("volume_fade_aout")
        } else {
            cmd.setAudioOutput(null)
        }

        val videoFile = File(outputDir, FileIOTools.getNewFileName() + ".mp4")

        // The video stream is copied without re-encoding, only the audio is encoded to AAC, and
        // the output is capped at durationMs.
        cmd
            .addVideoInput(outputFilePath, "video_src")
            .setVideoOutput("video_src")
            .addOption("-c:v", "copy")
            .setAudioEncoder(CompoundCommand.AudioEncoder.AAC)
            .setDuration(durationMs)
            .setOutputFile(videoFile.absolutePath)

        // A fresh id lets onMessageEvent match completion and statistics events to this command.
        val newSessionId = UUID.randomUUID().toString()
        FFIS.queueComplex(newSessionId, App.getInstance().applicationContext, cmd)

        // This blocks the looper thread; the subscriber runs in ASYNC mode, so completion events
        // still arrive while this thread sleeps.
        waitForSession(newSessionId)

        EventBus.getDefault().unregister(this)

        return videoFile.absolutePath
    }
    /**
     * Returns a path FFmpeg can read. A non-empty URI is checked first and wins, so the theme
     * branch applies only to path-based audio.
     */
    private fun prepareAudio(audio: AudioCookie): String {
        return when {
            audio.audioPath?.uri.isNullOrEmpty().not() -> {
                tempAudioFile = File(outputDir, FileIOTools.getNewFileName() + ".mp3")
                tempAudioFile!!.createNewFile()
                
                FileIOTools.copy(
                    FileIOTools.openStream(context, "", audio.audioPath!!.uri),
                    FileOutputStream(tempAudioFile)
                )
                tempAudioFile!!.path
            }
            audio.type == ClipAudioType.THEME && !AppContextHolder.isPremium() -> {
                tempAudioFile = File(outputDir, FileIOTools.getNewFileName() + ".mp3")
                tempAudioFile!!.createNewFile()

                // Theme audio is stored encrypted; its key is looked up by the file's base name
                val audioFile = File(audio.audioPath!!.path)
                val sku = audioFile.nameWithoutExtension
                // The key is fetched from NDKBridge for the file's base name, and the stream
                // decrypts while it is copied into the temporary MP3.
                val decryptingStream = DecryptingStream(FileIOTools.openStream(context, audio.audioPath?.path, ""), DecryptionKey(NDKBridge().getKey(sku).encodeToByteArray()))
                FileIOTools.copy(decryptingStream, FileOutputStream(tempAudioFile))
                tempAudioFile!!.path
            }
            else -> {
                audio.audioPath!!.path
            }
        }
    }

    /**
     * Deletes the given file, the temporary audio copy and every file in tempFiles.
     */
    private fun removeTempFiles(videoPath: String) {
        FileIOTools.removeFile(AppContextHolder.getAppContext(), videoPath)
        tempAudioFile?.let { FileIOTools.removeFile(AppContextHolder.getAppContext(), it.path) }

        tempFiles.forEach { FileIOTools.removeFile(AppContextHolder.getAppContext(), it.path) }
    }

    private fun saveToDestination(inputFilePath: String) {
        // A non-empty destination URI takes precedence over the plain destination path.
        if (resultFilePhotoPath.uri.isNullOrEmpty().not()) {
            val scannedUri = Uri.parse(resultFilePhotoPath.uri)
            FileIOTools.copy(inputFilePath, scannedUri)
        } else {
            FileIOTools.copyFile(inputFilePath, resultFilePhotoPath.path)
        }
    }

    fun start() {
        Thread(this).start()
    }

    override fun run() {
        // The Looper must exist before encodeVideo, because the Transcoder listener handler is
        // built from it. Looper.loop then keeps the thread alive until a listener or the catch
        // block quits it.
        Looper.prepare()
        try {
            encodeVideo()
        } catch (throwable: Throwable) {
            LogFacade.logException(throwable)
            Logger.e("::::Error: %s", throwable.toString())

            // This branch covers failures while setting up the build. It resets the shared
            // background error so the next build does not start with a stale value.
            callback?.onError(throwable, "")
            backgroundError = null
            EventBus.getDefault().unregister(this)
            Looper.myLooper()?.quit()
        }
        Looper.loop()
    }

    private fun encodeVideo() {
        outputFilePath = File(outputDir, FileIOTools.getNewFileName() + ".mp4").absolutePath

        // Registration happens before any FFmpeg command is queued, so no completion event is
        // missed.
        EventBus.getDefault().register(this)

        val pages = StylePages(width, height, pageCookies)
        val builder = PhotoBookFrameBuilder(
            pages = pages,
            durationMs = durationMs,
            saveFormat = PhotoBookFrameBuilder.SaveFormat.BITMAP,
            channelName = "uuid",
            fps = frameRate
        )

        val t = Thread { renderFrames(builder, this) }
        // backgroundError is shared by all instances, so it is cleared before the render thread
        // starts; otherwise a FrameProvider could rethrow an earlier build's error.
        backgroundError = null
        t.start()

        val frameProvider = FrameProvider(builder) { backgroundError }

        // The blank source sets the length in microseconds (durationMs * 1000), and
        // FrameSourceTrack replaces its frames with rendered bitmaps. If the encoder picks a size
        // different from the one requested, the size callback logs it.
        val transcoder = Transcoder.into(outputFilePath)
            .addDataSource(TrackType.VIDEO, BlankVideoSource((durationMs * 1000), width, height, frameRate))
            .addDataSource(FrameSourceTrack(frameProvider, 1))
            .addDataSource(NullTrack(-1, -1))
            .setVideoTrackStrategy(DefaultVideoStrategy.Builder(VideoEncoderConfig(width, height, "video/avc") { actualWidth, actualHeight ->
                AppContextHolder.logEventMap("video_size_changed", mapOf(
                    "requested_width" to width.toString(),
                    "requested_height" to height.toString(),
                    "result_width" to actualWidth.toString(),
                    "result_height" to actualHeight.toString())
                )
            }).frameRate(frameRate).build())
            .setListener(object : TranscoderListener {
                // This runs on the looper thread, so the blocking FFmpeg mux, the copy and the
                // cleanup all happen there before the callback and the quit.
                override fun onTranscodeCompleted(successCode: Int) {
                    val videoFilePath = buildVideoFile()
                    saveToDestination(videoFilePath)
                    removeTempFiles(videoFilePath)
                    removeTempFiles(outputFilePath)
                    AppContextHolder.logEventPairs("build_video_finish_v2",
                        arrayOf("result", "completed"))
                    callback?.onSuccess(listOf(resultFilePhotoPath))
                    Looper.myLooper()?.quit()
                }

                override fun onTranscodeProgress(progress: Double) {
                    // Transcoding covers the first 90% of the overall progress
                    postProgress((90 * progress).toInt())
                }

                override fun onTranscodeFailed(exception: Throwable) {
                    callback?.onError(exception)
                    AppContextHolder.logEventPairs("build_video_finish_v2",
                        arrayOf("result", "error"))
                    removeTempFiles(outputFilePath)
                    EventBus.getDefault().unregister(this@PhotoBookBuilder)
                    Looper.myLooper()?.quit()
                }

                override fun onTranscodeCanceled() {
                    removeTempFiles(outputFilePath)
                    AppContextHolder.logEventPairs("build_video_finish_v2",
                        arrayOf("result", "canceled"))
                    EventBus.getDefault().unregister(this@PhotoBookBuilder)
                    Looper.myLooper()?.quit()
                }
            })
        // The handler sends every listener callback to this thread's Looper, which run then loops.
        transcoder.setListenerHandler(Handler(Looper.myLooper()!!)).transcode()
    }

    private fun postProgress(progress: Int) {
        EventBus.getDefault().post(ProgressEvent(progress))
    }

    // Blocks until the FFmpeg session with the given id reports completion.
    private fun waitForSession(sessionId: String) {
        activeSessionId = sessionId
        while (!completedSessions.contains(sessionId)) {
            try {
                Thread.sleep(300)
            } catch (_: InterruptedException) {
            }
        }
    }

    /**
     * ASYNC mode delivers events on a background thread, which keeps them apart from the looper
     * thread blocked in waitForSession.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: FFMPEG_Event) {
        // A completion event for any session posts 100 and is recorded; only statistics are
        // filtered by activeSessionId.
        if (event.isCompleted) {
            postProgress(100)
            completedSessions.add(event.sessionId!!)
        } else if (event.statistics != null && event.sessionId == activeSessionId) {
            // FFmpeg muxing covers the last 10% of the overall progress
            val progress = (event.statistics!!.time * 10f / durationMs).toInt()
            if (progress > 10) {
                return
            }
            postProgress(progress + 90)
        }
    }

    companion object {
        @Volatile
        private var backgroundError: Throwable? = null

        /**
         * Runs on the render thread. Only an Exception is stored for FrameProvider to rethrow on
         * the transcoder side; other throwables leave the thread uncaught.
         */
        private fun renderFrames(frameBuilder: PhotoBookFrameBuilder, builder: PhotoBookBuilder) {
            try {
                frameBuilder.setContext(builder.context)
                frameBuilder.run()
            } catch (e: Exception) {
                backgroundError = e
            }
        }
    }
}

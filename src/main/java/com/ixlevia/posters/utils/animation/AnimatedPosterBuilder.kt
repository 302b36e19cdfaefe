/*
 * Renders a poster made of animated pages into an MP4 and copies it to the requested destination,
 * reporting progress and errors to an ExportListener. The build runs on its own thread and goes
 * through buildVideo, which works out the timeline length, picks one of three FFmpeg pipelines,
 * assembles a CompoundCommand from page video layers, rendered frames and audio, and blocks until
 * FFmpeg reports the task finished. Rendered frames reach FFmpeg through a named pipe fed by a
 * separate writer thread. EventBus progress and finish events connect the threads: finished task
 * ids go into a shared list polled by waitForCommand. The mutable fields are shared state, so each
 * command must be fully built before the next one starts.
 */
package com.ixlevia.posters.utils.animation

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.context.StudioLib
import app.ui.callbacks.ExportListener
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.compound.CompoundCommand
import com.ixlevia.clipstudio.engine.compound.FormatFilter
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import com.ixlevia.posters.utils.pageDuration
import com.ixlevia.posters.utils.pageInterval
import com.ixlevia.posters.utils.totalDuration
import events.BuildProgressEvent
import ffmpeg.FFmpegActionRunner
import timber.log.Timber
import svg.MaskUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import animation.AnimationLayer
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Builds one poster page of overallPages; page and overallPages only shift and scale the reported
 * progress so several builders can share a 0..100 bar. It listens for export results itself and
 * forwards them to callback.
 */
class AnimatedPosterBuilder(
    private val context: Context,
    private val pageCookies: List<AnimationLayer>,
    private val width: Int,
    private val height: Int,
    private val audio: AudioCookie?,
    private val resultFilePhotoPath: PhotoPath,
    private val callback: ExportListener? = null,
    private val requestedClipDuration: Long,
    private val withoutAnimations: Boolean = false,
    private val page: Int = 0,
    private val overallPages: Int = 1,
) : Runnable, ExportListener {
    private val hasAnimations = pageCookies.any { it.hasAnimation() }
    private val hasGifs = pageCookies.any { it.styles.any { cookie -> cookie is GifCookie } }
    /**
     * True only for one page holding exactly one style; then frames are not piped and the overlay
     * chain alone forms the video.
     */
    private val singlePage = hasAnimations && pageCookies.size == 1 && pageCookies[0].styles.size == 1
    private val workDir = FileIOTools.getDataDirWithFreeSpaceCheck(StudioLib.getAppContext())
    /**
     * Every file listed here is deleted by cleanup, on success or failure.
     */
    private val tempFiles = ArrayList<File>()
    /**
     * FFmpeg labels of audio segments in timeline order; they are concatenated into "vaudio", so
     * gaps must be filled with silence for later segments to line up.
     */
    private val audioLayers = ArrayList<String>()
    private var videoDuration = 0L
    private var paddingDuration = 0L
    private var audioFile: File? = null
    /**
     * Start time in ms of the page being added, summed from page durations; audioEnd is where the
     * audio collected so far ends.
     */
    private var audioOffset = 0L
    private var audioEnd = 0L
    /**
     * Label of the last overlay output; each video layer is overlaid on it, so layers are chained
     * onto the white "bg" source in page order.
     */
    private var previousOverlay = ""
    private var currentOverlay = ""
    /**
     * Starts at 1 because it counts the FFmpeg task that is finishing next; totalSteps is reset in
     * buildVideo to the number of FFmpeg runs.
     */
    private var doneCount = 1
    private var totalSteps = 3
    private var outputPath = ""
    /**
     * Filled from the EventBus thread and read by waitForCommand on the build thread, hence a
     * concurrent list.
     */
    private val finishedFiles = CopyOnWriteArrayList<String>()
    @Volatile
    private var currentUuid = ""
    private var framesWeight = 0.5f
    private var videoWeight = 0.5f
    private var framesProgress = 0
    private var videoProgress = 0
    private val log = StringBuilder()

    /**
     * Estimates the disk needed for frames as 25 fps, 4 bytes per pixel, divided by 10. For 10000
     * ms at 1080x1080: 250 frames * 1166400 px * 4 / 10 = about 117 MB, which must be free in
     * workDir, and the remote flag must be on.
     */
    private fun useLowRamMethod(): Boolean {
        val estimatedSize = (videoDuration + paddingDuration) * 25 / 1000f * (width * height) * 4 / 10
        return hasAnimations && !singlePage && File(workDir).usableSpace > estimatedSize && StudioLib.getRemoteConfig().getBoolean(
            "USE_LOW_RAM_VIDEO_BUILD_METHOD"
        )
    }

    /**
     * Builds the audio graph and sets the audio map. With no music, the page video audio (or
     * nothing) is mapped; otherwise the music track is looped or used once, trimmed to the
     * timeline, set to audio.volume percent and combined with the page audio.
     */
    private fun addAudio(command: CompoundCommand) {
        if (audio == null || audio.clipAudioType == ClipAudioType.NONE) {
            if (audioLayers.isEmpty()) {
                command.setAudioMap(null)
            } else {
                command.addConcat(audioLayers, "vaudio")
                command.setAudioMap("vaudio")
            }
            return
        }
        // Must run before the duration lookup, since a URI or themed track is first copied to a
        // local file.
        val audioPath = prepareAudioFile(audio)
        val mmdr = MediaMetadataRetriever()
        val audioLength = try {
            mmdr.setDataSource(audioPath)
            // Duration is read in ms; the call throws if the metadata has no duration.
            mmdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } finally {
            mmdr.release()
        }
        if (audio.repeat) {
            if (audioLength < paddingDuration + videoDuration) {
                // 0..repeat is inclusive, so repeat + 1 copies are concatenated. For example,
                // 10000 ms of video plus padding with a 3000 ms track gives 4 copies (12000 ms),
                // which the trim below cuts to totalDuration.
                val repeat = (videoDuration + paddingDuration) / audioLength
                val repeatLayers = ArrayList<String>()
                for (i in 0..repeat) {
                    val audioLayer = "a_repeat_$i"
                    command.addAudioVideoSourceDefault(audioPath, audioLayer)
                        .setSourceTrim(audioLayer, 0, audioLength)
                    repeatLayers.add(audioLayer)
                }
                command.addConcat(repeatLayers, "asrc")
            } else {
                command.addAudioSource(audioPath, "asrc")
            }
        } else {
            command.addAudioSource(audioPath, "asrc")
        }
        // A looping track covers the whole timeline; a single pass stops at whichever is shorter,
        // the track or the timeline.
        val totalDuration = if (audio.repeat) {
            videoDuration + paddingDuration
        } else {
            min(videoDuration + paddingDuration, audioLength)
        }
        // The delay is 1500 ms when the track is longer than 3000 ms, otherwise half of it; for
        // 2000 ms it is 1000 ms.
        val delay = (if (2 * 1500L < totalDuration) 1500L else totalDuration / 2)
        command.addAudioTrim("asrc", 0, totalDuration.toInt(), true, "asrc_trimmed")
            .addVolume("asrc_trimmed", audio.volume / 100.0, "volume_aout")
            .addCut("volume_aout", 0, delay, totalDuration, delay, "volume_fade_aout")
        if (audioLayers.isEmpty()) {
            command.setAudioMap("volume_fade_aout")
        } else {
            command.addConcat(audioLayers, "vaudio")
            command.addSegment("vaudio", "volume_fade_aout", 0, 0, totalDuration, 0, "aout")
            command.setAudioMap("aout")
        }
    }

    /**
     * Adds the video layer of one page, if any, as a cropped and positioned overlay starting at
     * that page's time offset, and records its audio segment. The offset always advances by the
     * page duration, even for pages without video.
     */
    private fun addPageLayers(command: CompoundCommand, cookie: AnimationLayer, index: Int) {
        var layer: PhotoLayer? = null
        var fullSrc = false
        // If several styles hold video, the last one in the list wins; background and fill videos
        // cover the whole frame, photo videos use their own rectangle.
        cookie.styles.forEach {
            if (it is BackgroundCookie && it.isVideo) {
                layer = PhotoLayer.createFromBackground(it)
                fullSrc = true
            } else if (it is PhotoCookie && it.isVideo) {
                layer = PhotoLayer.createFromPhoto(it)
                fullSrc = false
            } else if (it is FillCookie && it.photoCookie?.isVideo == true) {
                layer = PhotoLayer.createFromPhoto(it.photoCookie!!)
                fullSrc = true
            }
        }

        if (layer != null) {
            val lPhotoPath = PhotoPath.of(layer!!.path + layer!!.name, layer!!.uri)
            // The key is null unless the file is a packaged poster video and isNotProBuild holds;
            // style id 0 means the current style key.
            val lKey = if (!PresetKeyResolver.isPosterVideo(lPhotoPath) || !AppConstants.isNotProBuild) null
                else if (layer!!.simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey()
                else PresetKeyResolver.getStyleKey(layer!!.simpleStyleId)
            val sourceSize = VideoFrameHelper.getDimensions(lPhotoPath, 0, lKey)

            // copy video to temp file
            val tempVideo = File(workDir, FileIOTools.getNewFileName())
            tempVideo.createNewFile()
            FileIOTools.copy(DecryptingInputStream(
                FileIOTools.openStream(StudioLib.getAppContext(), lPhotoPath), lKey),
                FileOutputStream(tempVideo))
            tempFiles.add(tempVideo)

            // crop video
            val scale = layer!!.photoSideRatio * width.coerceAtLeast(height)
            val sampleSize = max(sourceSize[0], sourceSize[1]) / scale
            val page = cookie.pageInterval(index < pageCookies.size - 1)
            val srcRect = Rect((layer!!.srcRect.left * width * sampleSize).toInt(), (layer!!.srcRect.top * height * sampleSize).toInt(),
                                (layer!!.srcRect.right * width * sampleSize).toInt().coerceAtMost(sourceSize[0]), (layer!!.srcRect.bottom * height * sampleSize).toInt().coerceAtMost(sourceSize[1]))
            val videoLength = layer!!.videoEnd - layer!!.videoStart
            val sourceLayer: String
            // Repeating video is first concatenated by a separate FFmpeg run into enough copies to
            // cover the page plus padding, e.g. 7000 ms over a 3000 ms clip needs 3 copies, then
            // trimmed to that length.
            if (layer!!.repeatVideo) {
                val repeatCount = ceil(((page!!.duration + paddingDuration).toFloat() / videoLength)).toInt()
                val tempRepeatedVideo = concatFrames(tempVideo.path, repeatCount)
                sourceLayer = "audio_layer_${index}_trimmed"
                command.addAudioVideoSourceDefault(tempRepeatedVideo, "concat_$index")
                    .addAudioTrim("concat_$index", 0, (page.duration + paddingDuration).toInt(), true, sourceLayer)
                    .addScale("concat_$index", 0, (page.duration + paddingDuration).toInt(), true, "video_layer_${index}_trimmed")
                    .addCrop("video_layer_${index}_trimmed", srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                        "video_layer_${index}_cropped")
            } else {
                sourceLayer = "video_layer_${index}"
                command.addAudioVideoSourceDefault(tempVideo.path, "video_layer_${index}")
                    .setSourceTrim("video_layer_${index}", layer!!.videoStart, videoLength)
                    .addCrop("video_layer_${index}", srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                        "video_layer_${index}_cropped")
            }

            // overlay video
            val dstRect = if (fullSrc) {
                RectF(0F, 0F, width.toFloat(), height.toFloat())
            } else {
                RectF(layer!!.dstRect.left * width, layer!!.dstRect.top * height,
                    layer!!.dstRect.right * width, layer!!.dstRect.bottom * height)
            }
            // A mask rotates the placement around its centre and enlarges it by 1%; mapRect turns
            // dstRect into the bounding box of the result.
            if (layer!!.maskName.isNotEmpty()) {
                MaskUtils.loadImageSource(context, layer!!.path + layer!!.maskName)?.let {
                    val degrees = MaskUtils.getRotation(it)
                    val m = Matrix()
                    m.postRotate(degrees.toFloat(), dstRect.centerX(), dstRect.centerY())
                    m.postScale(1.01f, 1.01f, dstRect.centerX(), dstRect.centerY())
                    m.mapRect(dstRect)
                }
            }
            // Keeps the overlay inside the frame.
            dstRect.intersect(0F, 0F, width.toFloat(), height.toFloat())
            val videoOffset = audioOffset + (page?.timeStart ?: 0L)
            // Fills the gap since the last audio segment with silence, e.g. audio ending at 2000
            // ms and a page starting at 5000 ms gives 3000 ms of silence.
            if (audioEnd < videoOffset) {
                val l = "silence_$index"
                command.addSilentSource(CompoundCommand.ASampleRate.K96, l)
                    .addVolume(l, 0.0, "silence_v_${index}")
                    .addAudioFormatFilter("silence_v_${index}", null, null, "silence_vf_${index}")
                    .setSourceTrim(l, 0, videoOffset - audioEnd)
                audioLayers.add("silence_vf_$index")
                audioEnd = videoOffset
            }
            // the layer's audio is used only if its video has an audio stream
            val mediaInformation = FFmpegActionRunner.getMediaInformation(context, UUID.randomUUID().toString(), tempVideo.path)
            val audioStream = try {
                mediaInformation.streams.find { it.type == "audio" }
            } catch (e: Exception) {
                null
            }
            val aCodec = audioStream?.codec
            if (!aCodec.isNullOrEmpty()) {
                // Audio of this layer is counted for the page duration only, so the next page
                // starts its gap from there.
                audioEnd = videoOffset + (page?.duration ?: 0L)
                audioLayers.add(sourceLayer)
            }

            currentOverlay = "overlay_$index"
            command.addOverlay(previousOverlay, "video_layer_${index}_cropped",
                dstRect.left.toInt(), dstRect.top.toInt(), dstRect.right.toInt(), dstRect.bottom.toInt(), videoOffset, currentOverlay)
            previousOverlay = currentOverlay
        }
        audioOffset += cookie.pageDuration(index < pageCookies.size - 1)
    }

    /**
     * Creates the white "bg" source and the video map. Without animations the frames are overlaid
     * on white and converted to yuv420p. With animations the page video overlays are chained, the
     * audio timeline is padded with silence to its full length, and the frames (piped or from
     * frameVideo) are overlaid on top unless neither exists.
     */
    private fun addBackgroundLayers(frameBuilder: AnimatedPosterFrameBuilder?, command: CompoundCommand, frameVideo: String?) {
        if (!singlePage && frameBuilder != null) {
            command.addFrameBuilderSource(frameBuilder, "25", "src")
        }
        if (hasAnimations) {
            // Reset because this method runs again for each command in the pipe pipeline.
            audioOffset = 0L
            audioEnd = 0L
            previousOverlay = "bg"
            currentOverlay = ""
            command.addColorSource(Color.WHITE, "bg", width, height)
                .setSourceTrim("bg", 0, pageCookies.totalDuration() + paddingDuration)
            framesWeight = 0.5f
            videoWeight = 0.5f
            pageCookies.forEachIndexed { index, item -> addPageLayers(command, item, index) }
            if (audioEnd < videoDuration + paddingDuration) {
                command.addSilentSource(CompoundCommand.ASampleRate.K96, "silence")
                    .setSourceTrim("silence", 0, videoDuration + paddingDuration - audioEnd)
                audioLayers.add("silence")
            }

            if (singlePage) {
                command.setVideoMap(previousOverlay)
            } else if (frameVideo == null && frameBuilder == null) {
                command.setVideoMap(previousOverlay)
            } else {
                if (frameVideo != null) {
                    command.addAudioVideoSourceDefault(frameVideo, "src")
                }
                command.addCrop("src", 0, 0, width, height, "src1")
                    .addOverlay(previousOverlay, "src1", 0, 0, width, height, 0L, "vidout")
                    .setVideoMap("vidout")
            }
        } else {
            command.addColorSource(Color.WHITE, "bg", width, height)
                .setSourceTrim("bg", 0, pageCookies.totalDuration() + paddingDuration)
                .addOverlay("bg", "src", 0, 0, width, height, 0L, "src1")
                .addFormatFilter("src1", FormatFilter.PixFormat.yuv420p, "vidout")
                .setVideoMap("vidout")
        }
    }

    /**
     * Returns a local audio path: a URI is copied to a temp MP3, a themed asset outside debug mode
     * is decrypted with a key looked up by the file's base name, otherwise the stored path is used
     * as is. Temp copies are recorded in audioFile for cleanup.
     */
    private fun prepareAudioFile(audio: AudioCookie): String {
        if (!audio.audioPath?.uri.isNullOrEmpty()) {
            val audioFile = File(workDir, FileIOTools.getNewFileName() + ".mp3")
            this.audioFile = audioFile
            audioFile.createNewFile()
            val stream = FileIOTools.openStream(context, "", audio.audioPath!!.uri!!)
            FileIOTools.copy(stream, FileOutputStream(audioFile))
            return audioFile.path
        }
        if (audio.clipAudioType == ClipAudioType.THEME && !StudioLib.isDebugMode()) {
            val audioFile = File(workDir, FileIOTools.getNewFileName() + ".mp3")
            this.audioFile = audioFile
            audioFile.createNewFile()
            val assetsPath = audio.audioPath!!.path
            val name = File(assetsPath).nameWithoutExtension
            val stream = FileIOTools.openStream(context, assetsPath!!, "")
            val key = NDKBridge().getKey(name)
            val keyStream = KeyStreamCipher(key.toByteArray())
            FileIOTools.copy(DecryptingInputStream(stream, keyStream), FileOutputStream(audioFile))
            return audioFile.path
        }
        return audio.audioPath!!.path!!
    }

    /**
     * A URI destination takes precedence over a plain file path.
     */
    private fun saveResult(outFilePath: String) {
        if (!resultFilePhotoPath.uri.isNullOrEmpty()) {
            FileIOTools.copy(outFilePath, Uri.parse(resultFilePhotoPath.uri!!))
        } else {
            FileIOTools.copyFile(outFilePath, resultFilePhotoPath.path!!)
        }
    }

    /**
     * Rejects jumps of more than 20 points above the last video progress by returning the stored
     * value instead.
     */
    private fun clampProgress(newProgress: Int): Int {
        return if (newProgress - videoProgress > 20) {
            videoProgress
        } else {
            newProgress
        }
    }

    /**
     * Only the first page's styles are counted; the text goes into the log sent with errors.
     */
    private fun logSettings() {
        log.clear()
        log.append("width : ").append(width).append(" ")
        log.append("height : ").append(height).append(" ")
        pageCookies[0].styles.let { cookies ->
            log.append("layers : ").append(cookies.size).append(" ")
            log.append("layers photo : ").append(cookies.count { it is PhotoCookie }).append(" ")
            log.append("layers gif : ").append(cookies.count { it is GifCookie }).append(" ")
            log.append("layers text : ").append(cookies.count { it is TextCookie }).append(" ")
            log.append("layers watermark : ").append(cookies.count { it is WatermarkCookie }).append(" ")
            log.append("layers svg : ").append(cookies.count { it is SvgCookies }).append(" ")
            log.append("layers bg : ").append(cookies.count { it is BackgroundCookie }).append(" ")
            log.append("layers fill : ").append(cookies.count { it is FillCookie }).append(" ")
        }
    }

    /**
     * Writes an FFmpeg concat list naming the same file count times and runs a stream-copy concat,
     * blocking until it finishes. count must be at least 1, since the last newline is removed.
     * "-safe 0" lets the list hold absolute paths.
     */
    private fun concatFrames(path: String, count: Int): String {
        val listFile = File(workDir, FileIOTools.getNewFileName() + ".txt")
        listFile.createNewFile()
        val outputFile = FileOutputStream(listFile, false)
        val writer = PrintWriter(outputFile)
        val sb = StringBuilder()
        for (i in 0 until count) {
            sb.append("file ").append("'").append(path).append("'\n")
        }
        sb.deleteCharAt(sb.length - 1)
        writer.print(sb.toString())
        writer.close()
        outputFile.close()
        tempFiles.add(listFile)

        val outFile = File(workDir, FileIOTools.getNewFileName() + ".mp4")
        outFile.createNewFile()
        tempFiles.add(outFile)
        val ffmpegCommand = arrayListOf("-y", "-f", "concat", "-safe", "0", "-i", listFile.toString(), "-c", "copy", "-preset", "ultrafast", outFile.toString())
        val uuid = UUID.randomUUID().toString()
        log.append(ffmpegCommand.toString())
        FFmpegActionRunner.queuePureAction(uuid, context, null, ffmpegCommand)
        waitForCommand(uuid)
        return outFile.toString()
    }

    /**
     * Runs the whole build and throws if the frame writer recorded an error. Order matters: the
     * EventBus registration must exist before any FFmpeg task is queued, and durations must be set
     * before the frame builder and commands use them.
     */
    private fun buildVideo() {
        logSettings()
        EventBus.getDefault().post(BuildProgressEvent(0))
        StudioLib.logMessage("build_video_ffmpeg_start_v2")
        val guid = UUID.randomUUID().toString()
        outputPath = File(workDir, FileIOTools.getNewFileName() + ".mp4").absolutePath
        EventBus.getDefault().register(this)
        videoDuration = pageCookies.totalDuration()
        // Pads short content up to the requested length, e.g. 8000 ms of pages with 10000 ms
        // requested gives 2000 ms padding.
        paddingDuration = if (videoDuration < requestedClipDuration) {
            requestedClipDuration - videoDuration
        } else {
            0
        }
        // With animations off, padding also stretches to the longest GIF, e.g. duration 4000 with
        // multiplier 2 against 5000 ms of pages needs 3000 ms.
        if (withoutAnimations && pageCookies[0].styles.any { it is GifCookie }) {
            val gifCookies = pageCookies[0].styles.filterIsInstance<GifCookie>()
            val gifDuration = gifCookies.first().run {
                duration * durationMultiplier
            }
            val maxDuration = gifCookies.fold(gifDuration) { acc, cookie ->
                max(acc, cookie.duration * cookie.durationMultiplier)
            }
            paddingDuration = max(paddingDuration, maxDuration.toLong() - videoDuration)
        }

        val t = System.currentTimeMillis()
        // low RAM method: the animations are rendered to a separate transparent video first
        // and overlaid on the background afterwards
        val useLowRam = useLowRamMethod()
        // The pipe variant renders frames and the background in two runs and combines them in a
        // third; it is limited to sides of at most 1920.
        val useLowRamPipeMethod = useLowRam && (width <= 1920 && height <= 1920)
        val frameBuilder = AnimatedPosterFrameBuilder(
            StylePages(width, height, pageCookies),
            paddingDuration,
            hasAnimations,
            if (useLowRam || StudioLib.getRemoteConfig().getBoolean("USE_LOW_RAM_VIDEO_BUILD_METHOD")) {
                AnimatedPosterFrameBuilder.SaveFormat.PNG
            } else {
                AnimatedPosterFrameBuilder.SaveFormat.BMP
            },
            guid
        )
        val command = CompoundCommand()
        var pureVideoLayersCount = 0
        // Counts pages whose repeating video needs its own concat run, so totalSteps matches the
        // number of FFmpeg tasks that will report finishing.
        pageCookies.forEach { page ->
            if (page.styles.any {
                    (it is BackgroundCookie && it.isVideo) ||
                            (it is FillCookie && it.photoCookie?.run {
                                isVideo && repeatVideo
                            } == true) ||
                            (it is PhotoCookie && it.isVideo && it.repeatVideo)
                }) {
                pureVideoLayersCount++
            }
        }

        if (useLowRamPipeMethod) {
            totalSteps = pureVideoLayersCount + 3
            val framesVideo = buildFrameVideo(frameBuilder).toString()
            val bgVideo = buildSinglePass().toString()

            command.addAudioVideoSourceDefault(framesVideo, "overlay")
                .addAudioVideoSourceDefault(bgVideo, "bg")
                .addOverlay("bg", "overlay", 0, 0, width, height, 0L, "vidout")
                .setVideoMap("vidout")
                .setAudioMap("bg")
            applyEncodingOptions(command, outputPath)
        } else if (useLowRam) {
            totalSteps = pureVideoLayersCount + 2
            val framesVideo = buildFrameVideo(frameBuilder).toString()
            addBackgroundLayers(null, command, framesVideo)
            addAudio(command)
            applyEncodingOptions(command, outputPath)
        } else {
            totalSteps = pureVideoLayersCount + 1
            addBackgroundLayers(frameBuilder, command, null)
            addAudio(command)
            applyEncodingOptions(command, outputPath)
        }
        // In the default path frames are streamed while this command runs; the low-RAM paths
        // already rendered them into a file.
        if (!singlePage && !useLowRam) {
            command.tag = createPipe(frameBuilder)
        }
        log.append(command.toString())
        FFmpegActionRunner.queueComplexAction(guid, App.getInstance().applicationContext, command)
        waitForCommand(guid)
        Timber.d("::::Time: %d", System.currentTimeMillis() - t)
        EventBus.getDefault().unregister(this)
        // lastError is set by the frame writer thread; the temp output is removed before
        // rethrowing.
        if (lastError != null) {
            cleanup(outputPath)
            throw lastError as Throwable
        }

        saveResult(outputPath)
        cleanup(outputPath)
        onPhotosExported(listOf(resultFilePhotoPath))
    }

    /**
     * The duration covers content and padding, so the output stops at the timeline end even if a
     * source runs longer.
     */
    private fun applyEncodingOptions(command: CompoundCommand, outFilePath: String) {
            command.setVideoEncoder(CompoundCommand.VideoEncoder.h264)
                .setAudioEncoder(CompoundCommand.AudioEncoder.AAC)
                .setDuration(videoDuration + paddingDuration)
                .setOutputPath(outFilePath)
                .addPreset(CompoundCommand.H264Preset.ultrafast)
        }


    /**
     * Encodes the piped frames as PNG into a .mov with bgra pixels so transparency survives for
     * the later overlay.
     */
    private fun buildFrameVideo(frameBuilder: AnimatedPosterFrameBuilder): File {
        val outputFile = File(workDir, FileIOTools.getNewFileName() + ".mov")
        outputFile.createNewFile()
        tempFiles.add(outputFile)

        val guid = UUID.randomUUID().toString()
        frameBuilder.uuid = guid
        val command = CompoundCommand()
        command.addFrameBuilderSource(frameBuilder, "25", "src")
            .setVideoMap("src")
            .setDuration(videoDuration + paddingDuration)
            .setOutputPath(outputFile.absolutePath)
            .addArgs("-vcodec", "png")
            .addArgs("-pix_fmt", "bgra")
            .addArgs("-metadata:s:v:0", "alpha_mode=\"1\"")

        command.tag = createPipe(frameBuilder)
        log.append(command.toString())
        FFmpegActionRunner.queueComplexAction(guid, App.getInstance().applicationContext, command)
        waitForCommand(guid)
        return outputFile
    }

    /**
     * Renders background, page videos and audio without the frame layer; its audio is mapped in
     * the final pipe command.
     */
    private fun buildSinglePass(): File {
        val outputFile = File(workDir, FileIOTools.getNewFileName() + ".mov")
        outputFile.createNewFile()
        tempFiles.add(outputFile)
        val command = CompoundCommand()
        addBackgroundLayers(null, command, null)
        addAudio(command)
        applyEncodingOptions(command, outputFile.toString())

        val guid = UUID.randomUUID().toString()
        log.append(command.toString())
        FFmpegActionRunner.queueComplexAction(guid, App.getInstance().applicationContext, command)
        waitForCommand(guid)
        return outputFile
    }

    /**
     * Also deletes the working output, so it must run after saveResult has copied it.
     */
    private fun cleanup(outFilePath: String) {
        FileIOTools.removeFile(StudioLib.getAppContext(), outFilePath)
        audioFile?.path?.let { FileIOTools.removeFile(StudioLib.getAppContext(), it) }
        tempFiles.forEach { FileIOTools.removeFile(StudioLib.getAppContext(), it.path) }
   }

    /**
     * Registers an FFmpegKit named pipe and starts the thread that writes frames into it; the path
     * goes into the command's tag.
     */
    private fun createPipe(frameBuilder: AnimatedPosterFrameBuilder): String {
        val pipePath = FFmpegKitConfig.registerNewFFmpegPipe(context)
        val pipe = File(pipePath)
        if (!pipe.exists()) {
            pipe.createNewFile()
        }
        Thread { pipeFrames(pipePath, frameBuilder, this) }.start()
        return pipePath
    }

    /**
     * Weighs video and frame progress, scales by the page share and adds earlier pages. Page 1 of
     * 2 with video 60 and frames 40: (30 + 20) / 2 + 50 = 75.
     */
    private fun postProgress(videoProgress: Int, framesProgress: Int) {
        val totalPages = overallPages
        EventBus.getDefault().post(BuildProgressEvent(((videoProgress * videoWeight + framesProgress * framesWeight) / totalPages + page * 100 / totalPages).roundToInt()))
    }

    /**
     * Blocks the build thread, polling every 300 ms, until onMessageEvent records this id;
     * currentUuid makes only this task's running progress count.
     */
    private fun waitForCommand(uuid: String) {
        currentUuid = uuid
        while(!finishedFiles.contains(uuid)) {
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) { }
        }
    }

    /**
     * Forwards with useFfmpeg set to true whatever the argument.
     */
    override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
        StudioLib.logEventPairs("build_video_ffmpeg_finish_v2", arrayOf("result", "error"))
        callback?.onExportError(ex, commandLog, true)
    }

    override fun onPhotosExported(pathList: List<PhotoPath>) {
        StudioLib.logEventPairs("build_video_ffmpeg_finish_v2", arrayOf("result", "completed"))
        callback?.onPhotosExported(pathList)
    }

    /**
     * ASYNC delivery runs this on an EventBus background thread, not the build thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onFrameBuilderProgressEvent(event: FrameProgressEvent) {
        framesProgress = event.progress
        postProgress(videoProgress, framesProgress)
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(message: FFMPEG_Event) {
       // A finish sets progress to the share of completed tasks, e.g. the first of 3 gives 33,
       // then releases waitForCommand.
       if (message.isFinished) {
           videoProgress = ((doneCount * 100F) / totalSteps).toInt()
           doneCount++
           postProgress(videoProgress, framesProgress)
           finishedFiles.add(message.taskGuid)
       } else {
            val statistics = message.progress
            if (statistics != null && message.taskGuid == currentUuid) {

                // statistics.time is compared with the timeline in ms; with 5000 of 10000 ms,
                // doneCount 2 and 3 steps this gives 50 / 3 + 100 / 3 = 50.
                val progress = (statistics.time * 100F / (videoDuration + paddingDuration)).toInt()
                if (progress <= 100) {
                    videoProgress = (progress / totalSteps.toFloat() + ((doneCount - 1) * 100) / totalSteps.toFloat()).toInt()
                    postProgress(clampProgress(videoProgress), framesProgress)
                }
            }
        }
    }

    fun start() {
        val thread = Thread(this)
        thread.start()
    }

    /**
     * Any failure is reported with the collected log and lastError is cleared; the finally block
     * unregisters if buildVideo threw before doing so itself.
     */
    override fun run() {
        try {
            buildVideo()
        } catch (e: Throwable) {
            Timber.e(e, "AnimatedPosterBuilder Error")
            onExportError(e, log.toString(), true)
            lastError = null
        } finally {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        }
    }

    class FrameProgressEvent(val progress: Int)

    class PhotoLayer(val path: String, val name: String, val uri: String, val maskName: String, val photoSideRatio: Float,
                     val srcRect: RectF, val dstRect: RectF, val videoStart: Long, var videoEnd: Long,
                     val simpleStyleId: Int, val repeatVideo: Boolean) {
        companion object {
            /**
             * A background always fills the frame and repeats; its srcRectF serves as both
             * rectangles, and name, URI and mask are empty.
             */
            fun createFromBackground(backgroundCookie: BackgroundCookie): PhotoLayer {
                return PhotoLayer(backgroundCookie.path, "", "", "",
                    backgroundCookie.photoSideRatio, backgroundCookie.srcRectF,
                    backgroundCookie.srcRectF, backgroundCookie.videoStart, backgroundCookie.videoEnd,
                    backgroundCookie.simpleStyleId, true)
            }

            fun createFromPhoto(photoCookie: PhotoCookie): PhotoLayer {
                return PhotoLayer(photoCookie.path, photoCookie.name, photoCookie.uri, photoCookie.maskName,
                    photoCookie.photoSideRatio, photoCookie.srcRectF, photoCookie.dstRectF,
                    photoCookie.videoStart, photoCookie.videoEnd, photoCookie.simpleStyleId, photoCookie.repeatVideo)
            }
        }
    }

    companion object {
        /**
         * Kept in the companion so the static pipeFrames writer can set it and buildVideo can read
         * it.
         */
        private var lastError: Throwable? = null

        /**
         * Feeds frames through a shell "cat" process whose stdin is redirected into the pipe.
         * Errors after frame progress reaches 95 are not recorded.
         */
        private fun pipeFrames(pipePath: String, frameBuilder: AnimatedPosterFrameBuilder, animatedPosterBuilder: AnimatedPosterBuilder) {
            try {
                val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat > $pipePath"))
                val stream = process.outputStream
                frameBuilder.setContext(animatedPosterBuilder.context)
                frameBuilder.setOutputStream(stream)
                frameBuilder.run()
            } catch (e: Exception) {
                if (animatedPosterBuilder.framesProgress < 95) {
                    if (AppConstants.isProVersion) {
                        e.printStackTrace()
                    }
                    lastError = e
                }
            }
        }
    }
}

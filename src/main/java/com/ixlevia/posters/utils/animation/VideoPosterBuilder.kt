/*
 * Renders poster pages into an MP4 in two passes. First a transcoder builds the video: a frame
 * stream pulled from a frame-builder thread, plus blank tracks and cropped overlay tracks for each
 * page's video layer. Then an FFmpeg compound command copies that video and muxes in the mixed
 * music and page audio. run prepares a Looper, buildVideo wires everything and starts transcoding,
 * and the transcoder callbacks on that looper finish, clean up and quit it. addPageTracks advances
 * shared timeline counters page by page, buildVideo pads the tail, and runFfmpegCommand consumes
 * the collected audio labels.
 */
package com.ixlevia.posters.utils.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.context.StudioLib
import app.transform.VideoSizeTransform
import app.ui.callbacks.ExportListener
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.compound.CompoundCommand
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.data.PhotoPath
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
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import com.ixlevia.posters.utils.animation.AnimatedPosterBuilder.PhotoLayer
import com.ixlevia.posters.utils.pageDuration
import com.ixlevia.posters.utils.pageInterval
import com.ixlevia.posters.utils.totalDuration
import com.otaliastudios.transcoder.common.TrackType
import events.BuildProgressEvent
import ffmpeg.FFmpegActionRunner
import logging.Logger
import svg.MaskUtils
import media.track.BitmapProvider
import media.track.BlankVideoTrack
import media.track.OverlayTrack
import media.track.Track
import media.track.TrimmedTrack
import media.track.VideoSource
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import animation.AnimationLayer
import sources.FrameSource
import sources.SilenceSource
import org.greenrobot.eventbus.EventBus
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderOptions.Builder as TranscodeBuilder
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy as VideoStrategy
import transcode.TranscodeListener
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Runnable that must execute on its own thread through start, because buildVideo needs a prepared
 * Looper for transcoder callbacks and blocks while FFmpeg runs.
 */
class VideoPosterBuilder(
    private val context: Context,
    private val pageCookies: List<AnimationLayer>,
    private val width: Int,
    private val height: Int,
    private val audio: AudioCookie?,
    private val resultFilePhotoPath: PhotoPath,
    private val callback: ExportListener? = null,
    private var requestedClipDuration: Long,
    private val withoutAnimations: Boolean = false,
    private val page: Int = 0,
    private val overallPages: Int = 1,
    private val useWatermark: Boolean = false
) : Runnable {

    /**
     * Chooses between building tracks for each page and a single blank track covering the whole
     * clip.
     */
    private val hasAnimatedPages = pageCookies.any { it.hasAnimation() }
    /**
     * Only consulted together with withoutAnimations, to stretch the clip to the longest GIF on
     * the first page.
     */
    private val hasGifPages = pageCookies.any { it.styles.any { style -> style is GifCookie } }
    /**
     * Directory for every intermediate file: transcoder output, FFmpeg output, decrypted videos
     * and the prepared music file.
     */
    private val workDir = FileIOTools.getDataDirWithFreeSpaceCheck(StudioLib.getAppContext())
    /**
     * Set in buildVideo to the transcoder output; runFfmpegCommand reads it as its video source.
     */
    private var outputPath = ""

    /**
     * Decrypted copies of page videos; deleted by removeTempFiles on every finish path of the
     * transcoder listener.
     */
    private val tempFiles = arrayListOf<File>()
    /**
     * Filter-output labels of silence and page-video audio, in timeline order; concatenated into
     * "vaudio" by runFfmpegCommand.
     */
    private val audioTracks = arrayListOf<String>()
    /**
     * End, in ms, of the video timeline covered so far by blank and overlay tracks; used to insert
     * blank gaps.
     */
    private var encodedDurationMs: Long = 0
    private var pagesDuration: Long = 0
    /**
     * Padding added after the pages so the clip reaches requestedClipDuration; the full clip
     * length is pagesDuration + extraDuration throughout.
     */
    private var extraDuration: Long = 0
    private var audioFile: File? = null
    /**
     * Start time, in ms, of the page currently being added; grows by each page's duration.
     */
    private var elapsedDuration: Long = 0
    /**
     * End, in ms, of the audio timeline covered by audioTracks; gaps up to a clip's start are
     * filled with silence.
     */
    private var audioPositionMs: Long = 0

    /**
     * Volatile because it is written by the waiting thread and read by onMessageEvent on an
     * EventBus background thread.
     */
    @Volatile
    private var currentTaskId: String = ""
    /**
     * Written by the async subscriber and polled by awaitTaskCompletion, so it uses a thread-safe
     * list.
     */
    private val completedTaskIds = CopyOnWriteArrayList<String>()

    /**
     * Second pass: adds the optional music (looped, trimmed, volume-scaled and faded), merges it
     * with the page audio, copies the transcoded video stream, then blocks until FFmpeg finishes
     * and returns the new file's path.
     */
    private fun runFfmpegCommand(command: CompoundCommand): String {
        val audio = this.audio
        if (audio != null && audio.clipAudioType != ClipAudioType.NONE) {
            val retriever = MediaMetadataRetriever()
            val audioPath = prepareAudioFile(audio)
            retriever.setDataSource(audioPath)
            // Duration metadata is in milliseconds; the `!!` throws if the file reports none.
            val audioDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            retriever.release()
            val totalDuration = pagesDuration + extraDuration
            if (audio.repeat && audioDuration < totalDuration) {
                // Integer division, and the loop runs 0..repeatCount inclusive. For example, a
                // total of 25000 and audio of 10000 give repeatCount 2, hence 3 copies (30000 ms),
                // trimmed to 25000 below.
                val repeatCount = totalDuration / audioDuration
                val audioLabels = arrayListOf<String>()
                for (i in 0..repeatCount) {
                    val label = "a_repeat_$i"
                    command.addAudioVideoSourceDefault(audioPath, label).setSourceTrim(label, 0, audioDuration)
                    audioLabels.add(label)
                }
                command.addConcat(audioLabels, "asrc")
            } else {
                command.addAudioSource(audioPath, "asrc")
            }

            // Repeated music always spans the whole clip; otherwise it stops at its own end if
            // shorter.
            val audioDur = if (audio.repeat) pagesDuration + extraDuration else min(pagesDuration + extraDuration, audioDuration)
            // Fades last 1500 ms unless the audio is shorter than 3000 ms, then half its length;
            // e.g. 2000 ms audio gets 1000 ms fades.
            val duration = if (1500L * 2 > audioDur) audioDur / 2 else 1500L
            command.addAudioTrim("asrc", 0, audioDur.toInt(), true, "asrc_trimmed")
                .addVolume("asrc_trimmed", audio.volume / 100.0, "volume_aout")
                .addCut("volume_aout", 0L, if (audio.fadeStart) duration else 0L, audioDur, if (audio.fadeEnd) duration else 0L, "volume_fade_aout")
            // With no page-video audio or silence, the processed music is the only audio.
            if (audioTracks.isEmpty()) {
                command.setAudioMap("volume_fade_aout")
            } else {
                command.addConcat(audioTracks, "vaudio")
                // The concatenated page audio and the faded music are combined into "aout", which
                // becomes the mapped audio stream.
                command.addSegment("vaudio", "volume_fade_aout", 0L, 0L, audioDur, 0L, "aout")
                command.setAudioMap("aout")
            }

        } else if (audioTracks.isEmpty()) {
            // No music and no page audio: the output carries no audio map.
            command.setAudioMap(null)
        } else {
            command.addConcat(audioTracks, "vaudio")
            command.setAudioMap("vaudio")
        }

        val outputFile = File(workDir, FileIOTools.getNewFileName() + ".mp4")

        // The video is stream-copied ("-c:v copy") so only the audio is encoded (AAC), and the
        // output is cut to the full clip length.
        command.addVideoSource(outputPath, "video_src")
            .setVideoMap("video_src")
            .addArgs("-c:v", "copy")
            .setAudioEncoder(CompoundCommand.AudioEncoder.AAC)
            .setDuration(pagesDuration + extraDuration)
            .setOutputPath(outputFile.absolutePath)
        val taskId = UUID.randomUUID().toString()
        FFmpegActionRunner.queueComplexAction(taskId, App.getInstance().applicationContext, command)
        // Blocks this thread until onMessageEvent records the task id; the subscriber is
        // unregistered only afterwards because it is needed until then.
        awaitTaskCompletion(taskId)
        EventBus.getDefault().unregister(this)

        return outputFile.absolutePath
    }

    /**
     * For one page, finds a video-bearing style; the last match in the style list wins. If one is
     * found it decrypts the video to a temp file, computes crop and placement, fills timeline gaps
     * with blank video and silence, then appends trimmed overlay tracks (looped when repeatVideo)
     * and their audio. Otherwise it adds a blank track for the page. elapsedDuration advances by
     * the page duration in both cases.
     */
    private fun addPageTracks(transcoderBuilder: TranscodeBuilder, command: CompoundCommand, pageCookie: AnimationLayer, index: Int) {
        var photoLayer: PhotoLayer? = null
        var isBlur = false
        pageCookie.styles.forEach {
            if (it is BackgroundCookie && it.isVideo) {
                photoLayer = PhotoLayer.createFromBackground(it)
                // Background and fill videos are flagged so their destination covers the whole
                // frame; a plain photo video keeps its own destination rectangle.
                isBlur = true
            } else if (it is PhotoCookie && it.isVideo) {
                photoLayer = PhotoLayer.createFromPhoto(it)
                isBlur = false
            } else if (it is FillCookie && it.photoCookie != null && it.photoCookie!!.isVideo) {
                photoLayer = PhotoLayer.createFromPhoto(it.photoCookie!!)
                isBlur = true
            }
        }
        // The flag passed is true for every page except the last.
        val duration = pageCookie.pageDuration(index < pageCookies.size - 1)
        photoLayer?.let { layer ->
            val photoPath = PhotoPath.of(layer.path + layer.name, layer.uri)
            // A decryption key is resolved only for poster videos in non-pro builds; a style id of
            // 0 means the current style key.
            val key = if (PresetKeyResolver.isPosterVideo(photoPath) && AppConstants.isNotProBuild) {
                if (layer.simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(layer.simpleStyleId)
            } else {
                null
            }
            val retriever = VideoFrameHelper.createRetriever(photoPath, key)
            // Without a retriever the size falls back to 0x0 and the duration to 0.
            val videoSize = if (retriever != null) VideoFrameHelper.extractDimensions(retriever) else intArrayOf(0, 0)
            val videoRotation = retriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: "0"
            val videoDuration = if (retriever != null) VideoFrameHelper.extractDuration(retriever) else 0L
            retriever?.release()
            // Rotation of 90 or 270 means the stored frame is transposed, so the crop rectangle's
            // axes are swapped below.
            val sideSwap = videoRotation.toInt() == 90 || videoRotation.toInt() == 270
            val file = File(workDir, FileIOTools.getNewFileName())
            file.createNewFile()
            // Writes a decrypted plain copy that both the transcoder and FFmpeg read by path.
            FileIOTools.copy(DecryptingInputStream(FileIOTools.openStream(StudioLib.getAppContext(), photoPath), key), FileOutputStream(file))
            tempFiles.add(file)
            // A videoEnd of 0 means "until the end of the clip".
            if (layer.videoEnd == 0L) {
                layer.videoEnd = videoDuration
            }
            // Example: a 1080x1920 poster with photoSideRatio 0.5 gives a target of 960, so a
            // 1920x1080 video has scale 2.
            val targetSize = layer.photoSideRatio * maxOf(width, height)
            val scale =  maxOf(videoSize[0], videoSize[1]) / targetSize
            val intervals = pageCookie.pageInterval(index != pageCookies.size - 1)
            // Converts the layer's crop from poster fractions into fractions of the video frame,
            // clamping right and bottom to the frame. With the numbers above, left 0.1 becomes
            // 0.1*1080*2/1920 = 0.1125.
            val srcRect = RectF(layer.srcRect.left * width * scale / videoSize[0], layer.srcRect.top * height * scale / videoSize[1], min(videoSize[0].toFloat(), layer.srcRect.right * width * scale) / videoSize[0], min(videoSize[1].toFloat(), layer.srcRect.bottom * height * scale) / videoSize[1])
            val swSrcRect = if (!sideSwap) srcRect else RectF(srcRect.top, srcRect.left, srcRect.bottom, srcRect.right)
            // Full-frame destination for background and fill videos; otherwise the layer's
            // fractional dstRect is scaled to pixels.
            val newDstRect = if (isBlur) RectF(0f, 0f, width.toFloat(), height.toFloat()) else RectF(layer.dstRect.left * width, layer.dstRect.top * height, layer.dstRect.right * width, layer.dstRect.bottom * height)

            // When a mask is present, the destination is rotated by the mask's rotation about its
            // centre and enlarged by 1%. mapRect then replaces the rectangle with the bounding box
            // of the result.
            if (layer.maskName.isNotEmpty()) {
                val temp = MaskUtils.loadImageSource(context, layer.path + layer.maskName)
                temp?.let { mask -> kotlin.run {
                    val maskRotation = MaskUtils.getRotation(mask)
                    val transform = Matrix()
                    transform.postRotate(maskRotation, newDstRect.centerX(), newDstRect.centerY())
                    transform.postScale(1.01f, 1.01f, newDstRect.centerX(), newDstRect.centerY())
                    transform.mapRect(newDstRect)
                }}
            }
            // Placement as width fraction, left and top fractions and aspect ratio of the
            // destination rectangle.
            val destination = Track.Position(newDstRect.width() / width,
                    newDstRect.left / width, newDstRect.top / height,
                    newDstRect.width() / newDstRect.height())
            val videoDur = (layer.videoEnd - layer.videoStart)
            // Absolute start of the clip: its interval start within the page plus the start of the
            // page.
            val startTime = (intervals?.timeStart ?: 0L) + elapsedDuration
            var audioFilePath: String? = null
            // Fills the audio gap with zero-volume silence. For example, audio covered to 0 and a
            // clip starting at 2000 gives 2000 ms of silence, keeping later labels aligned when
            // concatenated.
            if (audioPositionMs < startTime) {
                command.addSilentSource(CompoundCommand.ASampleRate.K96, "silence_$index")
                    .addVolume("silence_$index", 0.0, "silence_v_$index")
                    .addAudioFormatFilter("silence_v_$index", null, null, "silence_vf_$index")
                    .setSourceTrim("silence_$index", 0, startTime - audioPositionMs)
                audioTracks.add("silence_vf_$index")
                audioPositionMs = startTime
            }
            // Fills the video gap with a blank track; durations are passed in microseconds
            // (ms*1000), at 25 fps.
            if (encodedDurationMs < startTime) {
                val blankTrack = BlankVideoTrack((startTime - encodedDurationMs) * 1000L, width, height, 25)
                transcoderBuilder.addDataSource(TrackType.VIDEO, blankTrack)
            }
            // Probes the temp file; a non-empty codec on its first audio stream marks the clip as
            // having audio, and any probe error counts as none.
            val mediaInfo = FFmpegActionRunner.getMediaInformation(context, UUID.randomUUID().toString(), file.path)
            try {
                audioFilePath = mediaInfo.streams.firstOrNull { it.type == "audio" }?.codec
            } catch (e: Exception) { }
            var audioIsAdded = false
            audioFilePath?.let {
                if (it.isNotEmpty()) {
                    audioIsAdded = true
                    // Audio time advances only for clips with sound; a silent clip's span is
                    // covered by the next silence gap.
                    audioPositionMs = startTime + (intervals?.duration ?: 0L)
                }
            }
            encodedDurationMs = startTime + (intervals?.duration ?: 0L)

            if (layer.repeatVideo ) {
                // Looping also covers extraDuration, so a repeating video keeps playing through
                // the padding; intervals must be non-null here.
                val totalDuration = intervals!!.duration + extraDuration
                encodedDurationMs += extraDuration
                // Example: a total of 7000 and videoDur 3000 give 3. Two full copies are added,
                // then a last one trimmed to videoStart + 7000 - 6000, i.e. 1000 ms.
                val repeatCount = ceil(totalDuration.toFloat() / videoDur).toInt()
                if (repeatCount > 1) {
                    for (i in 1 until repeatCount) {
                        val videoTrack = VideoSource(file.path)
                        val overlay = OverlayTrack(videoTrack, destination, "", swSrcRect)
                        transcoderBuilder.addDataSource(TrackType.VIDEO, TrimmedTrack(overlay, layer.videoStart * 1000, layer.videoEnd * 1000))
                        if (audioIsAdded) {
                            // Each repeat takes the audio from the same file, trimmed to the same
                            // window as its video copy.
                            command.addAudioVideoSourceDefault(file.path, "audio_$index+$i")
                                .addAudioTrim("audio_$index+$i", layer.videoStart.toInt(), videoDur.toInt(), true, "audio_trimmed_$index+$i")
                            audioTracks.add("audio_trimmed_$index+$i")
                        }
                    }
                    val videoTrack = VideoSource(file.path)
                    val overlay = OverlayTrack(videoTrack, destination, "", swSrcRect)
                    val videoEnd = layer.videoStart + totalDuration - videoDur * (repeatCount - 1)
                    transcoderBuilder.addDataSource(TrackType.VIDEO, TrimmedTrack(overlay, layer.videoStart * 1000, videoEnd * 1000))
                    if (audioIsAdded) {
                        command.addAudioVideoSourceDefault(file.path, "audio_$index")
                            .addAudioTrim("audio_$index", layer.videoStart.toInt(), (videoEnd - layer.videoStart).toInt(), true, "audio_trimmed_$index")
                        audioTracks.add("audio_trimmed_$index")
                    }
                } else {
                    val videoTrack = VideoSource(file.path)
                    val overlay = OverlayTrack(videoTrack, destination, "", swSrcRect)
                    transcoderBuilder.addDataSource(TrackType.VIDEO, TrimmedTrack(overlay, layer.videoStart * 1000, layer.videoEnd * 1000))
                    if (audioIsAdded) {
                        command.addAudioVideoSourceDefault(file.path, "audio_$index")
                            .addAudioTrim("audio_$index", layer.videoStart.toInt(), videoDur.toInt(), true, "audio_trimmed_$index")
                        audioTracks.add("audio_trimmed_$index")
                    }
                }
            } else {
                val videoTrack = VideoSource(file.path)
                val overlay = OverlayTrack(videoTrack, destination, "", swSrcRect)
                transcoderBuilder.addDataSource(TrackType.VIDEO, TrimmedTrack(overlay, layer.videoStart * 1000, layer.videoEnd * 1000))
                if (audioIsAdded) {
                    command.addAudioVideoSourceDefault(file.path, "audio_$index")
                        .addAudioTrim("audio_$index", layer.videoStart.toInt(), videoDur.toInt(), true, "audio_trimmed_$index")
                    audioTracks.add("audio_trimmed_$index")
                }
            }
        } ?: run {
            // Page without a video layer: blank video for its whole duration. No silence is added
            // here; the next gap or the tail covers it.
            val track = BlankVideoTrack(duration * 1000, width, height, 25)
            transcoderBuilder.addDataSource(TrackType.VIDEO, track)
            encodedDurationMs += duration
        }
        // Advances for every page, so later pages' interval times are offset by all earlier pages.
        elapsedDuration += duration
    }

    /**
     * Returns a readable audio path. If a URI is set, it is copied to a temp mp3. For THEME audio
     * outside debug mode, it is decrypted from the asset path with a key looked up by file name.
     * Otherwise the path is used directly. Both copies are stored in audioFile so removeTempFiles
     * deletes them.
     */
    private fun prepareAudioFile(audioCookie: AudioCookie): String {
        audioCookie.audioPath?.uri?.takeUnless { it.isEmpty() }?.let {
            audioFile = File(workDir, FileIOTools.getNewFileName() + ".mp3")
            audioFile!!.createNewFile()
            val inputStream = FileIOTools.openStream(context, "", audioCookie.audioPath!!.uri)
            FileIOTools.copy(inputStream, FileOutputStream(audioFile))
            return audioFile!!.path
        }
        if (audioCookie.clipAudioType == ClipAudioType.THEME && !StudioLib.isDebugMode()) {
            audioFile = File(workDir, FileIOTools.getNewFileName() + ".mp3")
            audioFile!!.createNewFile()
            val name = File(audioCookie.audioPath!!.path).nameWithoutExtension
            val input = FileIOTools.openStream(context, audioCookie.audioPath?.path!!, "")
            val sk = NDKBridge().getKey(name).toByteArray()
            val cipher = KeyStreamCipher(sk)
            val decrypted = DecryptingInputStream(input, cipher)
            FileIOTools.copy(decrypted, FileOutputStream(audioFile))
            return audioFile!!.path
        } else {
            return audioCookie.audioPath!!.path
        }
    }

    /**
     * A non-empty result URI takes precedence; otherwise the file is copied to the result's plain
     * path.
     */
    private fun copyOutputToResult(outFilePath: String) {
        if (!resultFilePhotoPath.getUri().isNullOrEmpty()) {
            FileIOTools.copy(outFilePath, Uri.parse(resultFilePhotoPath.getUri()))
        } else {
            FileIOTools.copyFile(outFilePath, resultFilePhotoPath.getPath())
        }
    }

    /**
     * Must run on a thread with a prepared Looper: it registers for FFmpeg events, computes
     * durations, starts the frame-builder thread, adds all sources and starts transcoding with
     * callbacks on this looper.
     */
    private fun buildVideo() {
        val bus = EventBus.getDefault()
        bus.post(BuildProgressEvent(0))
        StudioLib.logMessage("build_video_start_v2")
        val fileName: String = FileIOTools.getNewFileName() + ".mp4"
        val outputFile = File(workDir, fileName)
        outputPath = outputFile.absolutePath
        EventBus.getDefault().register(this)
        pagesDuration = pageCookies.totalDuration()
        // Example: pages of 8000 ms with 10000 requested give 2000 ms of padding; a longer page
        // total gives 0.
        extraDuration = if (pagesDuration < requestedClipDuration) requestedClipDuration - pagesDuration else 0
        // Without animations, the clip is stretched to the longest GIF on the first page (duration
        // times multiplier). For example, pages of 3000 and a GIF of 2000x3 give at least 3000
        // extra.
        if (withoutAnimations && hasGifPages && pageCookies[0].styles.any { it is GifCookie }) {
            val gifs = pageCookies[0].styles.filter { it is GifCookie }.map { it as GifCookie }
            val dur = gifs.first().duration * gifs.first().durationMultiplier
            val maxGifDuration = gifs.drop(1).fold(dur) { acc, cookie ->  max(acc, cookie.duration * cookie.durationMultiplier)}.toLong()
            extraDuration = max(extraDuration, maxGifDuration - pagesDuration)
        }
        val stylePages = StylePages(width, height, pageCookies)
        val frameBuilder = AnimatedPosterFrameBuilder(stylePages,
            extraDuration,
            hasAnimatedPages,
            AnimatedPosterFrameBuilder.SaveFormat.BITMAP,
            "uuid",
            useWatermark)
        // Frames are produced on a separate thread; FrameProvider waits for each one and rethrows
        // failures stored in lastError.
        val builderThread = Thread { runFrameBuilder(frameBuilder, this) }
        builderThread.start()

        val provider = FrameProvider(frameBuilder)
        val transcoderBuilder = Transcoder.into(outputPath)
        transcoderBuilder.addDataSource(FrameSource(provider, 1))
        val silence = SilenceSource(-1, -1)
        // A silence source is added beside the frame source; the transcoder output's audio is
        // replaced by the FFmpeg pass anyway.
        transcoderBuilder.addDataSource(silence)
        val command = CompoundCommand()

        if (hasAnimatedPages) {
            pageCookies.forEachIndexed { index, pageCookie ->
                addPageTracks(transcoderBuilder, command, pageCookie, index)
            }

            // Pads audio and video to the full clip length after the last page's clips.
            if (audioPositionMs < pagesDuration + extraDuration) {
                command.addSilentSource(CompoundCommand.ASampleRate.K96, "silence")
                    .setSourceTrim("silence", 0, pagesDuration + extraDuration - audioPositionMs)
                audioTracks.add("silence")
            }
            if (encodedDurationMs < pagesDuration + extraDuration) {
                val blankTrack = BlankVideoTrack((pagesDuration + extraDuration - encodedDurationMs) * 1000L, width, height, 25)
                transcoderBuilder.addDataSource(TrackType.VIDEO, blankTrack)
            }
        } else {
            // With no animated pages, one blank track spans the whole clip.
            transcoderBuilder.addDataSource(TrackType.VIDEO, BlankVideoTrack((pagesDuration + extraDuration) * 1000L, width, height, 25))!!
        }

        // The size transform reports the encoder's final size, logged against the requested size;
        // frames are encoded at 25 fps.
        val transform = VideoSizeTransform(width, height, "video/avc") { w, h -> reportVideoSize(this, w, h) }
        val videoStrategy = VideoStrategy.Builder(transform).frameRate(25).build()
        val transcoder = transcoderBuilder.setVideoTrackStrategy(videoStrategy)
            .setListener(object : TranscodeListener {
                // Reports the error, cleans up, unregisters and quits the looper so run returns.
                override fun onTranscodeFailed(exception: Throwable) {
                    callback?.onExportError(exception, null, false)
                    StudioLib.logEventPairs("build_video_finish_v2", arrayOf("result", "error"))
                    removeTempFiles(outputPath)
                    EventBus.getDefault().unregister(this@VideoPosterBuilder)
                    Looper.myLooper()?.quitSafely()
                }

                // Runs the blocking FFmpeg pass on the looper thread, copies its output to the
                // result, and deletes both intermediate videos and temp files before reporting
                // success.
                override fun onTranscodeCompleted(successCode: Int) {
                    val outputPath = runFfmpegCommand(command)
                    copyOutputToResult(outputPath)
                    removeTempFiles(outputPath)
                    removeTempFiles(this@VideoPosterBuilder.outputPath)
                    StudioLib.logEventPairs("build_video_finish_v2", arrayOf("result", "completed"))
                    callback?.onPhotosExported(listOf(resultFilePhotoPath))
                    Looper.myLooper()?.quitSafely()
                }

                override fun onTranscodeProgress(progress: Double) {
                    // Transcoding fills the 0–90 range; FFmpeg progress fills 90–100.
                    publishProgress((progress * 90).toInt())
                }

                override fun onTranscodeCanceled() {
                    removeTempFiles(outputPath)
                    StudioLib.logEventPairs("build_video_finish_v2", arrayOf("result", "canceled"))
                    EventBus.getDefault().unregister(this@VideoPosterBuilder)
                    Looper.myLooper()?.quitSafely()
                }
            })
        // Listener callbacks are delivered on this thread's looper, which run keeps spinning until
        // a callback quits it.
        transcoder.setListenerHandler(Handler(Looper.myLooper()!!)).transcode()
    }

    /**
     * Deletes the given file, the prepared music file if any, and every decrypted page video.
     */
    private fun removeTempFiles(outFilePath: String) {
        FileIOTools.removeFile(StudioLib.getAppContext(), outFilePath)
        audioFile?.let { FileIOTools.removeFile(StudioLib.getAppContext(), it.path) }
        tempFiles.forEach {
            FileIOTools.removeFile(StudioLib.getAppContext(), it.path)
        }
    }

    /**
     * Maps this builder's 0–100 progress into its share of a multi-page export. Example: page 1 of
     * 3 at 50 gives 50/3 + 100/3 (integer 33) = 49.67, rounded to 50.
     */
    private fun publishProgress( progress: Int) {
        val bus = EventBus.getDefault()
        val value: Int = (progress.toFloat() / overallPages + page * 100 / overallPages).roundToInt()
        bus.post(BuildProgressEvent(value))
    }

    // Blocks until onMessageEvent reports that the FFmpeg task with this id has finished.
    private fun awaitTaskCompletion(taskId: String) {
        // Lets onMessageEvent count progress only from this task; the loop polls every 300 ms and
        // ignores interrupts.
        currentTaskId = taskId
        while (!completedTaskIds.contains(taskId)) {
            try {
                Thread.sleep(300)
            } catch (ignored: InterruptedException) {
            }
        }
    }

    /**
     * Delivered on an EventBus background thread. Any finished event records its id; progress
     * events for the current task map to 90–100.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: FFMPEG_Event) {
        if (event.isFinished) {
            publishProgress(100)
            completedTaskIds.add(event.taskGuid!!)
        } else {
            val statistics = event.progress
            if (statistics != null && event.taskGuid == currentTaskId) {
                // Scales task time against the full clip length to 0–10; e.g. 5000 against a total
                // of 10000 gives 5, published as 95.
                val progress = (statistics.time * 10f / (pagesDuration + extraDuration)).toInt()
                if (progress <= 10) {
                    publishProgress(90 + progress)
                }
            }
        }
    }

    // Asks the frame builder for the next frame and waits until it has been rendered.
    class FrameProvider(private val builder: AnimatedPosterFrameBuilder) : BitmapProvider {
        /**
         * Signals the builder by setting frameAcknowledged, then polls isFinished every 5 ms,
         * rethrowing any stored frame-builder error, and returns the frame bitmap.
         */
        override fun getBitmap(): Bitmap {
            if (!builder.isFinished) {
                builder.frameAcknowledged = true
            }
            while (!builder.isFinished) {
                lastError?.let { throw it }
                Thread.sleep(5)
            }
            return builder.getFrameBitmap(true)!!
        }
    }

    fun start() {
        // Runs run on a new thread, so buildVideo gets its own looper and blocking waits stay off
        // the caller's thread.
        val builderThread = Thread(this@VideoPosterBuilder)
        builderThread.start()
    }

    override fun run() {
        // Prepared before buildVideo because it creates the listener Handler from
        // Looper.myLooper().
        Looper.prepare()
        try {
            buildVideo()
        } catch (e: Throwable) {
            Logger.instance.error(e, "MediaCodecAnimatedPosterBuilder Error")
            callback?.onExportError(e, "", false)
            lastError = null
            EventBus.getDefault().unregister(this)
            Looper.myLooper()?.quit()
        }
        // Blocks until a transcoder callback or the error path quits the looper.
        Looper.loop()
    }

    companion object{
        /**
         * Shared by all instances: written by the frame-builder thread, read by FrameProvider on
         * the transcoder's thread, hence volatile.
         */
        @Volatile
        private var lastError: Throwable? = null

        /**
         * Clears any earlier error, gives the builder its context and runs it on the calling
         * thread until it returns or throws.
         */
        private fun runFrameBuilder(builder: AnimatedPosterFrameBuilder, posterBuilder: VideoPosterBuilder) {
            lastError = null
            try {
                builder.setContext(posterBuilder.context)
                builder.run()
            } catch (e: Exception) {
                // Frame builder failures are stored in lastError, which FrameProvider rethrows.
                lastError = e
            }
        }

        /**
         * Logs the requested poster size against the size the video transform settled on.
         */
        private fun reportVideoSize(posterBuilder: VideoPosterBuilder, resWidth: Int, resHeight: Int) {
            StudioLib.logEventMap("video_size_changed", mapOf("requested_width" to posterBuilder.width.toString(),
                "requested_height" to posterBuilder.height.toString(),
                "result_width" to resWidth.toString(),
                "result_height" to resHeight.toString()))
        }

    }
}

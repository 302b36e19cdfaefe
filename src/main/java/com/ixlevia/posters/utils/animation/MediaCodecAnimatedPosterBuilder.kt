/*
 * Renders a multi-page poster into an MP4 file in two stages. First, a Transcoder writes a silent
 * video to outFilePath from frames that AnimatedPosterFrameBuilder draws on its own thread, passed
 * in through FrameSupplier, plus video sources that addPageTracks adds for each page's media
 * background. Second, encodeOutput hands an ffmpeg CompoundCommand to FFIS, which combines that
 * video with the assembled audio, and blocks until an FFMPEG_Event reports that the task has
 * finished. Pages must be processed in index order, because elapsedDuration, audioEndTime and
 * videoEndTime carry each page's timeline end into the next. run must execute on a thread whose
 * Looper receives the Transcoder callbacks.
 */
package com.ixlevia.posters.utils.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.media.MediaFormat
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
import com.ixlevia.photostudio.utils.DebugFlags
import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.utils.FrameMetadataReader
import com.ixlevia.posters.utils.ImageSourceResolver
import com.ixlevia.posters.utils.PageDurationUtils
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.TranscoderOptions
import com.otaliastudios.transcoder.common.TrackType
import background.ResolvedPhoto
import callbacks.ResultCallback
import crypto.DecryptingStream
import crypto.DecryptionKey
import events.BuildProgressEvent as ProgressEvent
import exif.ExifUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.context.StudioLib as AppContextHolder
import poster.PageCookie
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Runnable that builds one poster video; start() runs it on a new thread. page and overallPages
 * scale its progress into a share of a multi-poster job, and requestedClipDuration sets a minimum
 * length.
 */
@Suppress("UNUSED_VARIABLE", "SpellCheckingInspection")
class MediaCodecAnimatedPosterBuilder(
    private val context: Context,
    private val pageCookies: List<PageCookie>,
    private val width: Int,
    private val height: Int,
    private val audio: AudioCookie?,
    private val resultFilePhotoPath: PhotoPath,
    private val callback: ResultCallback? = null,
    private val requestedClipDuration: Long,
    private val withoutAnimations: Boolean = false,
    private val page: Int = 0,
    private val overallPages: Int = 1,
    private val useWatermark: Boolean = false
) : Runnable {

    /**
     * Both constants are shared by every instance; FADE_DURATION is in milliseconds and is
     * shortened for clips under 3000 ms.
     */
    companion object {
        private const val TARGET_FPS = 25
        private const val FADE_DURATION = 1500L

        /**
         * Held in the companion, so one value is shared by every builder: the frame thread sets it
         * on failure and run's catch block clears it.
         */
        private var lastError: Throwable? = null
    }

    /**
     * Millisecond totals set in build; extraDuration pads the clip up to requestedClipDuration,
     * e.g. pages totalling 8000 with 10000 requested give 2000.
     */
    private var pageDuration: Long = 0
    private var extraDuration: Long = 0

    /**
     * Plain audio copy made by prepareAudioFile, deleted by removeTempFiles.
     */
    private var tempAudioFile: File? = null

    /**
     * elapsedDuration is the sum of the page durations handled so far; the two end times mark how
     * far the audio and video timelines are filled, so gaps before a page can be padded.
     */
    private var elapsedDuration: Long = 0
    private var audioEndTime: Long = 0
    private var videoEndTime: Long = 0

    /**
     * When no page is animated, build skips addPageTracks and uses a single source for the whole
     * length.
     */
    private val hasAnimatedPage = pageCookies.any { it.hasAnimation() }
    /**
     * Only takes effect in build together with withoutAnimations.
     */
    private val hasGifCookie = pageCookies.any { page ->
        page.elements.any { it is GifCookie }
    }

    /**
     * All intermediate and output files are created in this directory.
     */
    private val dataDir = FileIOTools.getDataDirWithFreeSpaceCheck(AppContextHolder.context())

    /**
     * Intermediate video written by the Transcoder; set in build, read by encodeOutput, deleted
     * after every outcome.
     */
    private var outFilePath = ""

    /**
     * tempFiles holds decrypted background copies; audioTrackNames holds filter labels that
     * encodeOutput concatenates in insertion order.
     */
    private val tempFiles = ArrayList<File>()
    private val audioTrackNames = ArrayList<String>()

    /**
     * Written by the build thread in waitForTask and read on EventBus's async thread, hence
     * volatile.
     */
    @Volatile
    private var pendingTaskId: String = ""
    /**
     * Appended from the event thread while waitForTask polls it from another thread.
     */
    private val finishedTaskIds = CopyOnWriteArrayList<String>()

    /**
     * Adds the audio chain and a stream-copied video input to the command, runs it through FFIS,
     * blocks until it finishes, and returns the output path.
     */
    private fun encodeOutput(command: CompoundCommand): String {
        if (audio != null && audio.type != ClipAudioType.NONE) {
            val metaData = MediaMetadataRetriever()
            val audioPath = prepareAudioFile(audio)
            metaData.setDataSource(audioPath)

            // Duration in ms; the !! throws if the file reports no duration.
            val duration = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            metaData.release()

            // Loops the music: 0..count yields count+1 trimmed copies, e.g. total 10000 and
            // duration 3000 give count 3, four copies (12000 ms), cut back to 10000 below.
            if (audio.looped && duration < pageDuration + extraDuration) {
                val count = ((pageDuration + extraDuration) / duration)

                val inputNames = ArrayList<String>()
                for (i in 0..count) {
                    val inputName = "a_repeat_$i"
                    command.addInput(audioPath, inputName)
                        .trim(inputName, 0, duration)

                    inputNames.add(inputName)
                }
                command.concat(inputNames, "asrc")
            } else {
                command.addAudioStream(audioPath, "asrc")
            }

            // Looped music spans the whole clip; otherwise the shorter of clip and track.
            val totalDuration = if (audio.looped) {
                pageDuration + extraDuration
            } else {
                min(pageDuration + extraDuration, duration)
            }
            // Fades shrink to half the length when two full fades don't fit, e.g. totalDuration
            // 2000 gives 1000.
            val fadeDuration = if (2 * FADE_DURATION > totalDuration) totalDuration / 2 else FADE_DURATION

            // audio.volume is a percentage, so 80 becomes a 0.8 gain; fade lengths are 0 when the
            // cookie disables them.
            command.cut("asrc", 0, totalDuration.toInt(), true, "asrc_trimmed")
                .volume("asrc_trimmed", audio.volume / 100.0, "volume_aout")
                .fade(
                    "volume_aout", 0, if (audio.fadeIn) fadeDuration else 0,
                    totalDuration,
                    if (audio.fadeOut) fadeDuration else 0, "volume_fade_aout"
                )

            // Page tracks and silence gaps, when present, are concatenated into one stream and
            // combined with the music through volumeFade.
            if (audioTrackNames.isEmpty()) {
                command.setAudioOutput("volume_fade_aout")
            } else {
                command.concat(audioTrackNames, "vaudio")
                command.volumeFade("vaudio", "volume_fade_aout", 0, 0, totalDuration, 0, "aout")
                command.setAudioOutput("aout")
            }
        } else {
            // No music: output either nothing or only the page tracks.
            if (audioTrackNames.isEmpty()) {
                command.setAudioOutput(null)
            } else {
                command.concat(audioTrackNames, "vaudio")
                command.setAudioOutput("vaudio")
            }
        }

        val output = File(dataDir, "${FileIOTools.getNewFileName()}.mp4")

        // "-c:v copy" keeps the Transcoder's video as is, encodes only audio as AAC, and caps
        // output at the total clip length.
        command.addVideoInput(outFilePath, "video_src")
            .selectVideo("video_src")
            .addOption("-c:v", "copy")
            .audioEncoder(CompoundCommand.AudioEncoder.AAC)
            .duration(pageDuration + extraDuration)
            .output(output.absolutePath)

        // Blocks this thread; it resumes only after onMessageEvent records a finished event with
        // this id.
        val taskId = UUID.randomUUID().toString()
        FFIS.queueComplex(taskId, App.getInstance().applicationContext, command)
        waitForTask(taskId)

        // Registration was made in build; no more ffmpeg events are needed once the task is done.
        EventBus.getDefault().unregister(this)

        return output.absolutePath
    }

    /**
     * Adds one page's video sources to muxer and its audio labels to command, advancing the shared
     * timeline fields.
     */
    @Suppress("UNUSED_PARAMETER", "DEPRECATION")
    private fun addPageTracks(
        muxer: TranscoderOptions.Builder,
        command: CompoundCommand,
        pageCookie: PageCookie,
        pageNumber: Int
    ) {
        var background: ResolvedPhoto? = null
        var preferFitAspect = false

        // The last qualifying element wins; animated backgrounds and fills set preferFitAspect so
        // the media covers the whole canvas, photos keep their own rect.
        for (cookie in pageCookie.elements) {
            when (cookie) {
                is BackgroundCookie -> if (cookie.isAnimated) {
                    background = ResolvedPhoto.resolver.fromBackground(cookie)
                    preferFitAspect = true
                }
                is PhotoCookie -> if (cookie.hasPhoto()) {
                    background = ResolvedPhoto.resolver.fromPhoto(cookie)
                    preferFitAspect = false
                }
                is FillCookie -> cookie.photo?.takeIf { it.hasPhoto() }?.let {
                    background = ResolvedPhoto.resolver.fromPhoto(it)
                    preferFitAspect = true
                }
                else -> {}
            }
        }

        // True for every page except the final one; passed to both PageDurationUtils calls.
        val isLast = pageNumber < pageCookies.size - 1

        // Page length in ms; used directly when there is no background and always added to
        // elapsedDuration.
        val duration = PageDurationUtils.pageDuration(pageCookie, isLast)

        if (background != null) {
            val photoPath = PhotoPath.create("${background.folder}${background.fileName}", background.isExternal)
            // Key for reading an encrypted source; null reads it as plain data.
            val seDecryptionKey =
                if (ImageSourceResolver.isResolvable(photoPath) && DebugFlags.enabled) {
                    if (background.keyId == 0) ImageSourceResolver.defaultKey()
                    else ImageSourceResolver.keyFor(background.keyId)
                } else null
            // With no retriever, size becomes 0×0, length 0 and rotation "0".
            val retriever: MediaMetadataRetriever? =
                FrameMetadataReader.openRetriever(photoPath, seDecryptionKey)

            val size = if (retriever != null) FrameMetadataReader.readSize(retriever) else intArrayOf(0, 0)
            val rotation = retriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: "0"
            val length = if (retriever != null) FrameMetadataReader.durationOf(retriever) else 0
            retriever?.release()
            // toInt throws if the rotation metadata isn't numeric.
            val exifRotation = rotation.toInt()

            // A 90 or 270 degree rotation swaps axes, so the clip rect is transposed at the
            // finalClipRect step.
            val scaleToView = exifRotation == 90 || exifRotation == 270
            // Copy is registered in tempFiles so removeTempFiles deletes it.
            val outFile = File(dataDir, FileIOTools.getNewFileName())
            outFile.createNewFile()
            // Copy the source into a temporary file, decrypting it on the way.
            val plainStream = FileIOTools.openStream(
                AppContextHolder.context(), photoPath
            )
            val out = DecryptingStream(plainStream, seDecryptionKey)
            FileIOTools.copy(out, outFile.outputStream())

            tempFiles.add(outFile)

            // An endTime of 0 means play to the end of the source.
            if (background.endTime == 0L) {
                background.endTime = length
            }
            // Relates source pixels to canvas pixels: scale 1 on 1080×1920 with a 720×1280 source
            // gives ratio 1920 and bitmapRatio about 0.667.
            val ratio = background.scale * max(width, height)
            val bitmapRatio = max(size[0], size[1]) / ratio
            val pageInterval = PageDurationUtils.pageInterval(pageCookie, isLast)

            val checkedRect = background.cropRect

            // Turns the crop into fractions of the source; right and bottom are clamped to the
            // source size first, so with the numbers above right 1.0 maps to 720/720 = 1.0.
            val clipRect = RectF(
                checkedRect.left * width * bitmapRatio / size[0],
                checkedRect.top * height * bitmapRatio / size[1],
                min(size[0].toFloat(), checkedRect.right * width * bitmapRatio) / size[0],
                min(size[1].toFloat(), checkedRect.bottom * height * bitmapRatio) / size[1]
            )

            // Swaps x and y so the crop matches the rotated frame.
            val finalClipRect = if (scaleToView) RectF(clipRect.top, clipRect.left, clipRect.bottom, clipRect.right) else clipRect

            // Canvas-pixel placement: the full canvas when fitting, else the element's fractional
            // rect times canvas size.
            val backgroundRect = if (preferFitAspect) RectF(0f, 0f, width.toFloat(), height.toFloat()) else RectF(
                background.rect.left * width,
                background.rect.top * height,
                background.rect.right * width,
                background.rect.bottom * height
            )

            // When EXIF data is found, the rect is rotated about its centre and enlarged by 1%;
            // mapRect replaces it with the bounding box of the result.
            if (background.exifName.isNotEmpty()) {
                val exifInfo = ExifUtils.read(context, background.folder + background.exifName)
                if (exifInfo != null) {
                    val degrees = ExifUtils.rotation(exifInfo)
                    val matrix = Matrix()
                    matrix.postRotate(degrees, backgroundRect.centerX(), backgroundRect.centerY())
                    matrix.postScale(1.01f, 1.01f, backgroundRect.centerX(), backgroundRect.centerY())
                    matrix.mapRect(backgroundRect)
                }
            }

            // Arguments are the rect's width as a fraction of canvas width, its left and top
            // fractions, and its aspect; a full-canvas rect gives 1, 0, 0, width/height.
            val transform = he.e_2.b_2(
                backgroundRect.width() / width,
                backgroundRect.left / width,
                backgroundRect.top / height,
                backgroundRect.width() / backgroundRect.height(),
            )

            // Length of a single (full) playback of the background media source.
            val innerDuration = background.endTime - background.startTime
            // Absolute start of this page; a missing interval counts as offset 0.
            val pageOffset = elapsedDuration + (pageInterval?.offset ?: 0L)

            // Pad the audio timeline with silence up to the page start.
            if (audioEndTime < pageOffset) {
                // Fills the gap since audioEndTime, e.g. audioEndTime 0 and pageOffset 3000 give
                // 3000 ms, then moves audioEndTime so later pages pad only what remains.
                command.silence(CompoundCommand.ASampleRate.K96, "silence_$pageNumber")
                    .volume("silence_$pageNumber", 0.0, "silence_v_$pageNumber")
                    .fade("silence_v_$pageNumber", null, null, "silence_vf_$pageNumber")
                    .trim("silence_$pageNumber", 0, pageOffset - audioEndTime)

                audioTrackNames.add("silence_vf_$pageNumber")
                audioEndTime = pageOffset
            }

            // Pad the video timeline with black until pageOffset.
            if (videoEndTime < pageOffset) {
                // The millisecond gap is multiplied by 1000 before being passed on.
                muxer.addDataSource(TrackType.VIDEO, he.c_2((pageOffset - videoEndTime) * 1000, width, height, TARGET_FPS))
            }

            // Probe the copied file for an audio stream.
            val streamInformation = FFIS.getMediaInformation(context, UUID.randomUUID().toString(), outFile.path)
            // Any exception while reading the streams is treated as no audio stream.
            val audioStream = try {
                streamInformation.streams.find { it.type == "audio" }
            } catch (ignored: Exception) {
                null
            }
            // Counts as audio only when the stream reports a non-empty codec name.
            val hasAudioTrack = !audioStream?.codec.isNullOrEmpty()

            // Without page audio, audioEndTime stays put and the next silence pad covers this
            // page.
            if (hasAudioTrack) {
                audioEndTime = pageOffset + (pageInterval?.length ?: 0L)
            }

            // The video end always advances by the interval length, whatever the media contains.
            videoEndTime = pageOffset + (pageInterval?.length ?: 0L)

            if (background.isVideo) {
                // The !! throws if a video background's page has no interval.
                pageInterval!!
                // Shadows the field: this page's length plus extraDuration, and videoEndTime grows
                // by the same extra.
                val pageDuration = pageInterval.length + extraDuration
                videoEndTime += extraDuration
                // Number of playbacks needed, rounded up: 10000 ms over a 4000 ms source is 2.5,
                // so 3.
                val repeatCount = ceil((pageDuration.toFloat() / innerDuration)).toInt()
                if (repeatCount > 1) {
                    // Full playbacks first; "+$i" keeps the audio labels of each repeat distinct.
                    for (i in 1 until repeatCount) {
                        val source = he.k_2(
                            he.i_2(outFile.path),
                            transform, "", finalClipRect
                        )
                        muxer.addDataSource(TrackType.VIDEO, he.d_2(source, background.startTime * 1000, background.endTime * 1000))

                        if (hasAudioTrack) {
                            command.addInput(outFile.path, "audio_${pageNumber}+$i")
                                .cut("audio_${pageNumber}+$i", background.startTime.toInt(), innerDuration.toInt(), true, "audio_trimmed_${pageNumber}+$i")

                            audioTrackNames.add("audio_trimmed_${pageNumber}+$i")
                        }
                    }
                    val source = he.k_2(
                        he.i_2(outFile.path),
                        transform, "", finalClipRect
                    )
                    // End time of the final partial play: startTime 1000, pageDuration 10000,
                    // inner 4000 and 3 repeats give 3000, i.e. 2000 ms after two full 4000 ms
                    // plays.
                    val reminder = (background.startTime + pageDuration - (repeatCount - 1) * innerDuration)
                    muxer.addDataSource(TrackType.VIDEO, he.d_2(source, background.startTime * 1000, reminder * 1000))

                    if (hasAudioTrack) {
                        // Audio matches the partial play, cut for reminder − startTime ms.
                        command.addInput(outFile.path, "audio_$pageNumber")
                            .cut("audio_$pageNumber", background.startTime.toInt(), (reminder - background.startTime).toInt(), true, "audio_trimmed_$pageNumber")

                        audioTrackNames.add("audio_trimmed_$pageNumber")
                    }
                } else {
                    val source = he.k_2(
                        he.i_2(outFile.path),
                        transform, "", finalClipRect
                    )
                    muxer.addDataSource(TrackType.VIDEO, he.d_2(source, background.startTime * 1000, background.endTime * 1000))

                    if (hasAudioTrack) {
                        command.addInput(outFile.path, "audio_$pageNumber")
                            .cut("audio_$pageNumber", background.startTime.toInt(), innerDuration.toInt(), true, "audio_trimmed_$pageNumber")

                        audioTrackNames.add("audio_trimmed_$pageNumber")
                    }
                }
            } else {
                val source = he.k_2(
                    he.i_2(outFile.path),
                    transform, "", finalClipRect
                )
                muxer.addDataSource(TrackType.VIDEO, he.d_2(source, background.startTime * 1000, background.endTime * 1000))

                if (hasAudioTrack) {
                    command.addInput(outFile.path, "audio_$pageNumber")
                        .cut("audio_$pageNumber", background.startTime.toInt(), innerDuration.toInt(), true, "audio_trimmed_$pageNumber")

                    audioTrackNames.add("audio_trimmed_$pageNumber")
                }
            }
        } else {
            // No background: one source for the page length; audioEndTime is unchanged, so later
            // padding covers this page.
            muxer.addDataSource(TrackType.VIDEO, he.c_2(duration * 1000, width, height, TARGET_FPS))
            videoEndTime += duration
        }

        // Runs for every page, so the next page's offset starts after this one.
        elapsedDuration += duration
    }

    /**
     * Blocks the calling transcoder thread until the frame builder, running on its own thread, is
     * ready or has failed. It calls prepare at most once per call and then polls every 5 ms.
     */
    class FrameSupplier(private val frameBuilder: AnimatedPosterFrameBuilder) : he.a_2 {
        /**
         * Set by the frame thread and read by the transcoder thread.
         */
        @Volatile
        var failure: Throwable? = null

        /**
         * Throws the frame thread's failure if one is recorded while waiting; otherwise returns
         * the next frame.
         */
        override fun a(): Bitmap {
            if (!frameBuilder.isReady) {
                frameBuilder.prepare(true)
            }
            while (!frameBuilder.isReady) {
                failure?.let { throw it }
                Thread.sleep(5)
            }
            return frameBuilder.nextFrame(true)
        }
    }

    /**
     * Returns a readable audio path: a copy when the cookie has a uri, a decrypted copy for theme
     * audio when the user isn't premium, otherwise the stored path as is.
     */
    @Suppress("SpellCheckingInspection")
    private fun prepareAudioFile(audio: AudioCookie): String {
        val uri = audio.audioPath?.uri

        if (!uri.isNullOrEmpty()) {
            tempAudioFile = File(dataDir, "${FileIOTools.getNewFileName()}.mp3")
            tempAudioFile!!.createNewFile()

            val inStream = FileIOTools.openStream(context, "", audio.audioPath!!.uri)
            FileIOTools.copy(inStream, tempAudioFile!!.outputStream())
            return tempAudioFile!!.path
        } else if (audio.type == ClipAudioType.THEME && !AppContextHolder.isPremium()) {
            tempAudioFile = File(dataDir, "${FileIOTools.getNewFileName()}.mp3")
            tempAudioFile!!.createNewFile()

            val idStr = File(audio.audioPath!!.path).nameWithoutExtension

            val inStream = FileIOTools.openStream(context, audio.audioPath?.path, "")

            // The key is fetched from NDKBridge by the file's base name.
            val sniffKey: String = NDKBridge().getKey(idStr)
            val secretKey = DecryptionKey(sniffKey.encodeToByteArray())
            val outStream: InputStream = DecryptingStream(inStream, secretKey)

            FileIOTools.copy(outStream, tempAudioFile!!.outputStream())
            return tempAudioFile!!.path
        }

        return audio.audioPath!!.path
    }

    /**
     * A non-empty uri selects a content copy; otherwise the file is copied to the plain path.
     */
    private fun copyResult(path: String) {
        if (!resultFilePhotoPath.uri.isNullOrEmpty()) {
            FileIOTools.copy(path, Uri.parse(resultFilePhotoPath.uri))
        } else {
            FileIOTools.copyFile(path, resultFilePhotoPath.path)
        }
    }

    /**
     * Must run on a Looper thread: it registers for FFIS events, starts the frame thread, adds
     * every source and starts transcoding, whose callbacks finish the job.
     */
    private fun build() {
        EventBus.getDefault().post(ProgressEvent(0))
        AppContextHolder.logEventPairs("build_video_start_v2")

        outFilePath = File(dataDir, "${FileIOTools.getNewFileName()}.mp4").absolutePath
        // Registered before any ffmpeg task is queued, so no finished event is missed.
        EventBus.getDefault().register(this)

        pageDuration = PageDurationUtils.totalDuration(pageCookies)
        extraDuration = if (pageDuration < requestedClipDuration) requestedClipDuration - pageDuration else 0

        // Stretches the clip so the longest GIF on the first page plays all its repeats: 2000 ms ×
        // 3 over 4000 ms of pages raises extraDuration to at least 2000.
        if (withoutAnimations && hasGifCookie) {
            val gifCookies = pageCookies[0].elements.filterIsInstance<GifCookie>()
            val size = gifCookies.maxOfOrNull { it.duration * it.repeatCount }

            extraDuration = maxOf(extraDuration, (size?.toLong() ?: 0L) - pageDuration)
        }

        val pages = StylePages(width, height, pageCookies)
        val frameBuilder = AnimatedPosterFrameBuilder(pages, extraDuration, hasAnimatedPage, AnimatedPosterFrameBuilder.SaveFormat.BITMAP, "uuid", useWatermark)
        val frameSource = FrameSupplier(frameBuilder)
        // The frame builder's exception is stored in both places; frameSource.failure lets
        // FrameSupplier stop waiting and rethrow it.
        val runnable = Runnable {
            try {
                frameBuilder.setContext(context)
                frameBuilder.run()
            } catch (e: Exception) {
                lastError = e
                frameSource.failure = e
            }
        }
        val frameThread = Thread(runnable)
        frameThread.start()

        val muxer = Transcoder.into(outFilePath)
        // frameSource reaches the Transcoder through ie.a_2.
        muxer.addDataSource(ie.a_2(frameSource, 1))
        muxer.addDataSource(ie.b_2(-1, -1))

        val command = CompoundCommand()

        // Page tracks are added only when some page is animated; otherwise a single source covers
        // the whole length.
        if (hasAnimatedPage) {
            pageCookies.forEachIndexed { pageNumber, pageCookie ->
                addPageTracks(muxer, command, pageCookie, pageNumber)
            }

            // Trailing padding makes the audio and video timelines reach pageDuration +
            // extraDuration.
            if (audioEndTime < pageDuration + extraDuration) {
                command.silence(CompoundCommand.ASampleRate.K96, "silence")
                    .trim("silence", 0, pageDuration + extraDuration - audioEndTime)
                audioTrackNames.add("silence")
            }

            if (videoEndTime < pageDuration + extraDuration) {
                muxer.addDataSource(TrackType.VIDEO, he.c_2((pageDuration + extraDuration - videoEndTime) * 1000, width, height, TARGET_FPS))
            }
        } else {
            muxer.addDataSource(TrackType.VIDEO, he.c_2((pageDuration + extraDuration) * 1000, width, height, TARGET_FPS))
        }

        // Receives the resulting width and height and logs them with the requested ones.
        val onSizeChanged: (Int, Int) -> Unit = { resultWidth, resultHeight ->
            AppContextHolder.logEventMap(
                "video_size_changed",
                mapOf(
                    "requested_width" to width.toString(),
                    "requested_height" to height.toString(),
                    "result_width" to resultWidth.toString(),
                    "result_height" to resultHeight.toString(),
                )
            )
        }
        val videoConfig = fe.a_2(width, height, MediaFormat.MIMETYPE_VIDEO_AVC, onSizeChanged)

        // Runs on this thread's Looper; on success encodeOutput blocks it until ffmpeg is done,
        // then copies, cleans up, reports, and quits the Looper so run returns.
        val transcodeListener = object : TranscoderListener {
            override fun onTranscodeCompleted(successCode: Int) {
                val path = encodeOutput(command)
                copyResult(path)
                removeTempFiles(path)
                removeTempFiles(outFilePath)

                AppContextHolder.logEventLabels("build_video_finish_v2", "result", "completed")

                callback?.onResult(listOf(resultFilePhotoPath))
                Looper.myLooper()?.quit()
            }

            // encodeOutput never ran here, so EventBus is unregistered directly.
            override fun onTranscodeFailed(exception: Throwable) {
                callback?.reportError(exception)
                AppContextHolder.logEventLabels("build_video_finish_v2", "result", "error")
                removeTempFiles(outFilePath)
                EventBus.getDefault().unregister(this@MediaCodecAnimatedPosterBuilder)
                Looper.myLooper()?.quit()
            }

            override fun onTranscodeCanceled() {
                removeTempFiles(outFilePath)
                AppContextHolder.logEventLabels("build_video_finish_v2", "result", "canceled")
                EventBus.getDefault().unregister(this@MediaCodecAnimatedPosterBuilder)
                Looper.myLooper()?.quit()
            }

            // Transcoding fills 0–90 percent; onMessageEvent reports the ffmpeg stage as 90–100.
            override fun onTranscodeProgress(progress: Double) {
                reportProgress((progress * 90).toInt())
            }
        }

        // The handler is bound to this thread's Looper, so callbacks arrive only once run reaches
        // Looper.loop.
        muxer.setVideoTrackStrategy(je.d_2.a_2(videoConfig).c(TARGET_FPS).b())
            .setListener(transcodeListener)
            .setListenerHandler(Handler(Looper.myLooper()!!))
            .transcode()
    }

    /**
     * Deletes the given file, the audio copy and all background copies; on success it runs twice,
     * repeating those deletions.
     */
    private fun removeTempFiles(path: String?) {
        FileIOTools.removeFile(AppContextHolder.context(), path)
        tempAudioFile?.let { FileIOTools.removeFile(AppContextHolder.context(), it.path) }

        tempFiles.forEach {
            FileIOTools.removeFile(AppContextHolder.context(), it.path)
        }
    }

    /**
     * Maps this poster's 0–100 into its share of the job: page 1 of 3 at 50 gives 16.67 + 33 =
     * 49.67, rounded to 50.
     */
    private fun reportProgress(progress: Int) {
        EventBus.getDefault().post(
            ProgressEvent((progress.toFloat() / overallPages + page * 100 / overallPages).roundToInt())
        )
    }

    fun start() {
        Thread(this).start()
    }

    /**
     * Looper.prepare is required because build creates a Handler on myLooper; quitting before loop
     * makes loop return instead of blocking.
     */
    override fun run() {
        Looper.prepare()
        try {
            build()
        } catch (e: Throwable) {
            LogFacade.logException(e)
            timber.log.Timber.e("::::Error: %s", e.toString())
            // Report the failure so the caller can stop waiting for the result.
            callback?.reportError(e, "")
            lastError = null
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
            Looper.myLooper()?.quit()
        }
        Looper.loop()
    }

    /**
     * Called on an EventBus background thread; any finished event is recorded by id, and progress
     * comes only from the pending task.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: FFMPEG_Event) {
        if (event.isFinished) {
            reportProgress(100)
            finishedTaskIds.add(event.taskId!!)
        } else if (event.statistics != null && event.taskId == pendingTaskId) {
            val statistics = event.statistics!!
            // statistics.a() times 10 over the total length: a() of 5000 on a 10000 ms clip gives
            // 5, reported as 95; values over 10 are dropped.
            val progress = (statistics.a() * 10.0f / (pageDuration + extraDuration)).toInt()

            if (progress > 10) {
                return
            }

            reportProgress(progress + 90)
        }
    }

    /**
     * Sets pendingTaskId first so progress events match, then polls every 300 ms until the id is
     * recorded; interrupts are ignored and there is no timeout.
     */
    private fun waitForTask(taskId: String) {
        pendingTaskId = taskId

        while (!finishedTaskIds.contains(taskId)) {
            try {
                Thread.sleep(300)
            } catch (ignored: InterruptedException) {
            }
        }
    }
}

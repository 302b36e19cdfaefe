/*
 * Renders one poster page with animated GIF layers into an H.264 video file. The outer class wraps
 * the page layer in StylePages and builds a FrameBuilder. It then queues an FFmpeg compound
 * command that reads frames from that builder, with the pipe path set as the command's tag. A
 * separate thread runs the builder, which writes each frame as JPEG bytes into the registered
 * FFmpeg pipe. The calling thread listens on EventBus and polls pipeResult until a finished event
 * carries its task id. Failures from the frame thread go into the companion field error, which
 * encodeVideo rethrows and clears once the wait ends.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.bumptech.glide.Glide
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.IFrameBuilder
import com.ixlevia.clipstudio.engine.compound.CompoundCommand
import com.ixlevia.clipstudio.engine.compound.FormatFilter
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.ui.layer.GifLayer
import ffmpeg.FFmpegActionRunner
import app.context.StudioLib
import events.BuildProgressEvent
import animation.AnimationLayer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements Runnable so it can run on its own thread; run logs exceptions instead of throwing
 * them, while start lets them reach the caller.
 */
class GifPosterBuilder(
    pageCookies: AnimationLayer,
    private val width: Int,
    private val height: Int,
    gifCookieList: ArrayList<GifCookie>,
    private val outputPath: String,
    private val page: Int,
    private val overallPages: Int,
    private val useWatermark: Boolean
) : Runnable
{
    // The same instance is both the command's frame source and the object the pipe thread runs.
    private val frameBuilder: FrameBuilder
    // Written by the EventBus worker thread and polled by the waiting thread, so it is volatile;
    // an empty string means no finished task is waiting to be taken.
    @Volatile
    private var pipeResult: String = ""

    init {
        val layers = ArrayList<AnimationLayer>()
        layers.add(pageCookies)
        frameBuilder = FrameBuilder(StylePages(width, height, layers), gifCookieList, width, height, page, overallPages, useWatermark)
    }

    @Throws(Exception::class)
    private fun encodeVideo() {
        // This random id names the task in the runner, and waitForResult compares finish events
        // against it.
        val outId = UUID.randomUUID().toString()
        // Registration happens before queuing, so a finish event posted while the task runs still
        // reaches onMessageEvent.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
        // Frames come from the builder at rate "25" and are converted to yuv420p. They are cropped
        // to width×height from the origin and mapped as the only video output, with no audio,
        // encoded as ultrafast H.264.
        val compound = CompoundCommand()
            .addFrameBuilderSource(frameBuilder, "25", "src")
            .addFormatFilter("src", FormatFilter.PixFormat.yuv420p, "src1")
            .addCrop("src1", 0, 0, width, height, "vidout")
            .setVideoMap("vidout")
            .setAudioMap(null)
            .setVideoEncoder(CompoundCommand.VideoEncoder.h264)
            .setOutputPath(outputPath)
            .addPreset(CompoundCommand.H264Preset.ultrafast)
        // The writer thread starts here, before the command is queued.
        val pipe = createPipe(frameBuilder)
        compound.tag = pipe
        val startTime = System.currentTimeMillis()
        FFmpegActionRunner.queueComplexAction(outId, App.getInstance().applicationContext, compound)
        waitForResult(outId)
        timber.log.Timber.d("::::Time: %d", System.currentTimeMillis() - startTime)
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        // The error is copied, then cleared, so a later build does not rethrow it; the field lives
        // in the companion and is shared by every instance.
        val lastError = error
        if (lastError != null) {
            error = null
            throw lastError
        }
    }

    // Registers an FFmpeg pipe and feeds the rendered frames into it from a separate thread
    private fun createPipe(fb:FrameBuilder) : String {
        // Registers a new named pipe with FFmpegKit and gets back its path.
        val pipe = FFmpegKitConfig.registerNewFFmpegPipe(StudioLib.getContext())
        val pipeFile = File(pipe)
        try {
            // The file is created only if registration left nothing at that path.
            if (!pipeFile.exists()) pipeFile.createNewFile()
            val pipeThread = Thread {
                // The process's output stream is the standard input of cat, so every byte the
                // frame builder writes ends up in the pipe.
                val out = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat > $pipe")).outputStream
                fb.setContext(StudioLib.getContext())
                fb.setOutputStream(out!!)
                // run writes every frame and then closes the stream, which ends cat's input.
                fb.run()
            }
            pipeThread.start()
        } catch (e: Exception) {
            if (AppConstants.isProVersion) e.printStackTrace()
            Companion.error = e
        }
        return pipe!!
    }

    // Blocks until the FFmpeg task with the given id reports that it has finished
    private fun waitForResult(uuid:String) {
        // Checks every 300 ms and returns only when the published id equals this task's id.
        while (pipeResult != uuid) {
            val current = pipeResult
            // A finished id of another task is dropped so the next one can be handed over.
            if (current.isNotEmpty() && current != uuid) pipeResult = ""
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {}
        }
        // Reset so onMessageEvent can publish the next finished id.
        pipeResult = ""
    }

    @Throws(Exception::class)
    fun start() {
        encodeVideo()
    }
    // Runs on EventBus's async pool, so this handler's spin does not block the thread that posts
    // the event.
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: FFMPEG_Event) {
        if(event.isFinished) {
            // wait until the previous result has been consumed
            while (pipeResult.isNotEmpty()) {}
            pipeResult = event.taskGuid!!
        }
    }

    override fun run() {
        try {
            encodeVideo()
        } catch (e: Exception) {
            timber.log.Timber.e(e, "::::GifPosterBuilder Error")
            error = null
        }
    }

    // Renders the static page once and decodes every GIF. For each output frame it paints the page
    // plus one frame of each GIF, then compresses the result to the output stream.
    class FrameBuilder : IFrameBuilder {
        private var stylePages: StylePages?
        private var frameCount = 0
        private var gifCookies: ArrayList<GifCookie>
        private var width: Int
        private var height: Int
        private val page: Int
        /**
         * Set to 1 by the main constructor and read back from the parcel otherwise; progress is
         * divided by it.
         */
        private val frameScale: Int
        private var watermarkEnabled: Boolean

        constructor(
            stylePages: StylePages?,
            gifCookieList: ArrayList<GifCookie>,
            width: Int,
            height: Int,
            page: Int = 1,
            overallPages: Int = 1,
            watermarkEnabled: Boolean = false
        ) {
            this.stylePages = stylePages
            this.gifCookies = gifCookieList
            this.width = width
            this.height = height
            this.page = page
            this.frameScale = 1
            this.watermarkEnabled = watermarkEnabled
        }

        private var context: Context? = null
        private var outputStream: OutputStream? = null
        private var progress = 0f

        override fun setContext(context: Context) {
            this.context = context
        }

        override fun setOutputStream(outputStream: OutputStream) {
            this.outputStream = outputStream
        }

        /**
         * Holds one decoder per cookie in the same order, or null when a stream could not be
         * opened, so index i always matches gifCookies[i].
         */
        private val layers: ArrayList<com.bumptech.glide.gifdecoder.StandardGifDecoder?> = ArrayList()

        override fun run() {
            var out: Bitmap? = null
            try {
                var error: Exception? = null
                try {
                    progress = 0f
                    loadLayers()
                    // Holds whatever is left of 100 after loading. With three cookies, loading
                    // adds 3, which leaves 97 to spread over the frames.
                    val onePercent = (100 - progress)

                    out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                    // Draws the first page of stylePages into out, which then serves as the
                    // unchanging background.
                    PosterBuilder.drawAnimationLayer(
                        out,
                        stylePages!!.pages[0],
                        width,
                        height,
                        true,
                        null,
                        useWatermark = watermarkEnabled
                    )

                    // every frame is composed on a separate bitmap on top of the rendered page
                    val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(frame)

                    // The same frame bitmap is reused; drawLayers paints the background onto it
                    // first on each pass.
                    for (i in 0 until frameCount) {
                        drawLayers(canvas, out)
                        // Each frame is compressed at quality 99 straight into the pipe stream; if
                        // compress returns false, the bitmap is freed and the run stops with an
                        // IOException.
                        if (!frame.compress(
                                Bitmap.CompressFormat.JPEG,
                                FrameBuilder.JPG_QUALITY,
                                outputStream!!
                            )
                        ) {
                            HackBitmapFactory.free(frame)
                            throw IOException("Unable to compress bitmap")
                        }
                        // For example, 97 spread over 75 frames adds about 1.29 per frame.
                        reportProgress(onePercent / frameCount)
                    }
                    HackBitmapFactory.free(frame)
                } catch (e: Exception) {
                    error = e
                }
                if (error != null) {
                    timber.log.Timber.d("::::Error: %s", error.toString())
                    // The error is stored on the outer class, so encodeVideo rethrows it once
                    // FFmpeg reports the task finished.
                    GifPosterBuilder.error = error
                }
            } finally {
                // These cleanup steps run even after a failure; closing the stream is what signals
                // the end of input to cat and FFmpeg.
                HackBitmapFactory.free(out)
                releaseLayers()
                FileIOTools.close(outputStream)
            }
        }

        /**
         * Short animations are stretched to fill 3000 ms. For example, duration 1200 with 24
         * frames gives m = 2.5, which yields 60 frames. With no cookies, both values are 0 and 0 ×
         * Infinity gives NaN, which becomes 0 frames.
         */
        private fun computeFrameCount(duration: Int, frames: Int) {
            frameCount = if (duration < 3000) {
                val m = 3000f / duration
                (m * frames).toInt()
            } else {
                frames
            }
        }

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /**
         * Cookie rects are fractions of the base size, so left 0.25 on an 800-pixel-wide base
         * becomes 200. Each GIF is rotated by cookie.angle about the rect's centre, and save and
         * restore keep that rotation from affecting the next layer.
         */
        private fun drawLayers(canvas: Canvas, baseBitmap: Bitmap) {
            canvas.drawBitmap(baseBitmap, 0f, 0f, paint)
            val rect = RectF()
            for (i in layers.indices) {
                val layer = layers[i]
                val cookie = gifCookies[i]

                if (layer == null) continue

                // advance to the next frame before drawing it
                layer.advance()

                val frame = layer.nextFrame ?: continue

                rect.set(cookie.rect)
                rect.left *= baseBitmap.width.toFloat()
                rect.top *= baseBitmap.height.toFloat()
                rect.right *= baseBitmap.width.toFloat()
                rect.bottom *= baseBitmap.height.toFloat()

                canvas.save()
                canvas.rotate(cookie.angle, rect.centerX(), rect.centerY())

                canvas.drawBitmap(frame, null, rect, paint)

                canvas.restore()
            }
        }

        private fun releaseLayers() {
            // clear frees each decoder's buffers but leaves the entries in the list.
            for (layer in layers) {
                layer?.clear()
            }
        }

        private fun reportProgress(incValue: Float) {
            progress += incValue
            // The posted value is round(progress / frameScale + page * 100 / frameScale); for page
            // 2, progress 50 and scale 1 it is 250.
            org.greenrobot.eventbus.EventBus.getDefault().post(BuildProgressEvent(Math.round(progress / frameScale + page * 100 / frameScale)))
        }

        @Throws(Exception::class)
        private fun loadLayers() {
            // Decoders draw their bitmaps and byte buffers from Glide's shared pools.
            val bitmapPool = Glide.get(context!!).bitmapPool
            val byteArrayPool = Glide.get(context!!).arrayPool
            val gifDecoderProvider = com.bumptech.glide.load.resource.gif.GifBitmapProvider(bitmapPool, byteArrayPool)
            var maxDuration = 0
            var maxFrames = 0
            for (cookie in gifCookies) {
                var inputStream: InputStream? = null
                try {
                    inputStream = FileIOTools.openStream(context!!, cookie.path, cookie.uri)
                    if (inputStream != null) {
                        val decoder = com.bumptech.glide.gifdecoder.StandardGifDecoder(gifDecoderProvider)
                        // The stream's available() count is used as the size hint for reading the
                        // whole GIF.
                        decoder.read(inputStream, inputStream.available())
                        // The longest duration × multiplier wins. Duration 1200 with multiplier 2
                        // gives 2400 ms and twice the decoder's frame count.
                        if ((cookie.duration * cookie.durationMultiplier).toInt() > maxDuration) {
                            maxDuration = (cookie.duration * cookie.durationMultiplier).toInt()
                            maxFrames = (decoder.frameCount * cookie.durationMultiplier).toInt()
                        }
                        layers.add(decoder)
                    } else {
                        layers.add(null)
                    }
                } finally {
                    FileIOTools.close(inputStream)
                }
                // One progress point is added per cookie, including cookies whose stream was
                // missing.
                reportProgress(1f)
            }
            computeFrameCount(maxDuration, maxFrames)
        }

        /**
         * Draws each GIF's first layer state once onto the given bitmap through GifLayer;
         * setContext must be called first. Any exception is logged and ends the loop early.
         */
        fun applyGifSingleFrame(bitmap: Bitmap) {
            try {
                var gifLayer: GifLayer
                val singleFrameCanvas = Canvas(bitmap)
                for (cookie in gifCookies) {
                    gifLayer = GifLayer(
                        context!!,
                        cookie.path,
                        cookie.uri,
                        0f, 0f, 0,
                        0f,
                        cookie.durationMultiplier,
                        bitmap.width,
                        bitmap.height
                    )
                    gifLayer.applyCookie(cookie)
                    gifLayer.draw(singleFrameCanvas, false, false)
                }
            } catch (e: Exception) {
                timber.log.Timber.d("::::applyGifSingleFrame error: %s", e.toString())
            }
        }

        /**
         * Write order must match the Parcel constructor; the watermark flag is not written, so
         * restored builders have it off.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(stylePages, flags)
            dest.writeInt(frameCount)
            dest.writeList(gifCookies)
            dest.writeInt(width)
            dest.writeInt(height)
            dest.writeInt(page)
            dest.writeInt(frameScale)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<FrameBuilder> {
            private const val JPG_QUALITY = 99

            override fun createFromParcel(source: Parcel): FrameBuilder {
                return FrameBuilder(source)
            }

            override fun newArray(size: Int): Array<FrameBuilder?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Context, output stream and decoders are not parcelled and must be supplied again before
         * run.
         */
        constructor(src: Parcel) {
            stylePages = src.readParcelable<StylePages>(StylePages::class.java.classLoader)!!
            frameCount = src.readInt()
            gifCookies = ArrayList()
            src.readList(gifCookies, GifCookie::class.java.classLoader)
            width = src.readInt()
            height = src.readInt()
            page = src.readInt()
            frameScale = src.readInt()
            watermarkEnabled = false
        }
    }

    companion object {
        /**
         * Shared by all builders in the process; written by both the pipe thread and
         * FrameBuilder.run.
         */
        private var error: Throwable? = null
    }
}

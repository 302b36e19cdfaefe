/*
 * Renders a multi-page animated poster as a sequence of frames and either encodes each frame as
 * BMP or PNG to an output stream or hands the shared bitmap to a consumer one frame at a time. run
 * allocates the working bitmaps and layer groups. For each page it draws a slide transition from
 * the previous page (skipped for the first page) and then calls renderPage, which builds the
 * layers, loads GIF decoders, animates each animated layer between the layers below and above it,
 * and ends with pause frames. Every frame passes through writeFrame, which encodes it, counts it,
 * blocks in waitFrame and adds progress. Pacing depends on state shared with the EventBus thread:
 * onMessageEvent updates lastProgress and stallCount, which throttle reads. run uses the context
 * and stream set through setContext and setOutputStream.
 */
package com.ixlevia.posters.utils.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import app.context.StudioLib
import app.image.writer.BmpImageWriter
import app.image.writer.CookieLayer
import app.image.writer.DecoderEntry
import app.image.writer.ImageWriter
import app.image.writer.LayerGroup
import app.image.writer.NullImageWriter
import app.image.writer.PngImageWriter
import com.bumptech.glide.Glide
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.IFrameBuilder
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.utils.VideoFrameCache
import com.ixlevia.posters.utils.PosterBuilder
import com.ixlevia.posters.utils.animation.AnimatedPosterBuilder.FrameProgressEvent
import com.ixlevia.posters.utils.animation.AnimatedPosterBuilder.PhotoLayer
import com.ixlevia.posters.utils.pageInterval
import com.ixlevia.posters.utils.readBool
import com.ixlevia.posters.utils.writeBool
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import animation.AnimationLayer
import java.io.InputStream
import java.io.OutputStream

/**
 * Frame source for an encoding run; the Parcel constructor and writeToParcel let it be passed
 * between components, and onMessageEvent receives encoder progress while registered during run.
 */
class AnimatedPosterFrameBuilder (private var stylePages: StylePages,
                                  private val pauseDuration: Long,
                                  private val hasVideo: Boolean,
                                  private val saveFormat: SaveFormat,
                                  var uuid: String?,
                                  private val useWatermark: Boolean = false) : IFrameBuilder {

    /**
     * Reads fields in the same order writeToParcel writes them; saveFormat comes back from its
     * ordinal, so reordering SaveFormat constants changes how existing parcels decode, and
     * useWatermark takes its default.
     */
    constructor(src: Parcel) : this(
        src.readParcelable<StylePages>(StylePages::class.java.classLoader)!!,
        src.readLong(),
        src.readBool(),
        SaveFormat.values()[src.readInt()],
        src.readString()
    )

    /**
     * BMP and PNG encode into outputStream; BITMAP gets a NullImageWriter and delivers frames
     * through getFrameBitmap with the handshake in waitFrame.
     */
    enum class SaveFormat {
        BMP, PNG, BITMAP
    }

    /**
     * Ascending order, so layers with lower order values are drawn and animated first in
     * drawLayers.
     */
    private class LayerComparator : Comparator<CookieLayer> {
        override fun compare(o1: CookieLayer, o2: CookieLayer) = compareValues(o1.order, o2.order)
    }

    /**
     * In BITMAP mode the consumer sets this after taking a frame; waitFrame polls for it and then
     * resets it to false.
     */
    @Volatile
    var frameAcknowledged = false

    /**
     * Set by waitFrame for each BITMAP frame and at the end of run; getFrameBitmap clears it while
     * progress is below 100, so in between it means a frame is waiting.
     */
    @Volatile
    private var finished = false

    /**
     * Latest video frame number reported by FFMPEG_Event; throttle compares it with the number of
     * frames written.
     */
    @Volatile
    private var lastProgress = 0

    /**
     * Lead the writer may keep over the encoder; it grows by 1 on each throttle timeout and by 2
     * when an event repeats a frame number.
     */
    @Volatile
    private var stallCount = 0

    /**
     * Zero until the first event arrives, which lets throttle skip waiting before the encoder
     * reports anything.
     */
    @Volatile
    private var lastEventTime = 0L

    /**
     * Counts throttle calls, that is, frames written in BMP or PNG mode.
     */
    private var frameCounter = 0

    /**
     * Blocks the render thread while written frames minus stallCount exceed the encoder's reported
     * frame, sleeping 300 ms per check. The wait budget starts at the time since the last event,
     * and once it exceeds 2500 ms stallCount rises by one and the loop exits. Example:
     * frameCounter 30, stallCount 5, lastProgress 20 gives 25 > 20, so it waits; with the last
     * event 2400 ms ago, one sleep brings the budget to 2700, the next pass bumps stallCount to 6
     * and breaks.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun throttle() {
        frameCounter++
        if (lastEventTime != 0L) {
            val stallTime = System.currentTimeMillis() - lastEventTime
            var времяОжиданияБайта = stallTime
            while (frameCounter - stallCount > lastProgress) {
                try {
                    if (времяОжиданияБайта > 2500) {
                        synchronized(this) { stallCount++ }
                        break
                    }
                    Thread.sleep(300)
                    времяОжиданияБайта += 300
                } catch (ignore: InterruptedException) {}
            }
        }
    }

    /**
     * BITMAP mode publishes the frame by setting finished and polls every 10 ms until
     * acknowledged, so only one frame is ever outstanding; the other formats pace against the
     * encoder instead.
     */
    private fun waitFrame() {
        if (saveFormat == SaveFormat.BITMAP) {
            finished = true
            while (!frameAcknowledged) {
                Thread.sleep(10)
            }

            frameAcknowledged = false
        } else {
            throttle()
        }
    }

    /**
     * Stays null unless setOutputStream is called; it is closed in run's finally block.
     */
    private var outputStream: OutputStream? = null

    /**
     * Composite of ready layers below the layer being animated; during transitions its bitmap
     * holds the incoming page's static content.
     */
    private lateinit var lowerLayers: LayerGroup
    /**
     * Composite of ready layers above the animated layer; during transitions its bitmap holds the
     * outgoing page's last frame.
     */
    private lateinit var upperLayers: LayerGroup
    /**
     * Scratch bitmap where one cookie is drawn on its own before being animated onto canvas.
     */
    private lateinit var animationBitmap: Bitmap
    /**
     * The output frame; canvas draws into it and the writers encode it.
     */
    private lateinit var bitmap: Bitmap
    private lateinit var canvas: Canvas
    /**
     * Percentage from 0 to 100 built up by addProgress.
     */
    private var progress = 0f
    /**
     * Share of the 100 percent given to each page.
     */
    private var progressStep = 0f
    /**
     * Copy of the photo image shown before the current step, drawn underneath while the next step
     * animates in.
     */
    private var previousBitmap: Bitmap? = null
    /**
     * Progress added per written frame in the current phase.
     */
    private var frameStep = 0f
    /**
     * Total frames written so far, compared with delayFrames to pick the delay flag and the
     * one-time redraw.
     */
    private var frameIndex = 0

    /**
     * Video start offset of the page's video layer, passed to every layer draw.
     */
    private var animationDelay = 0L
    /**
     * Frame index below which the delay flag passed to layer draws is true.
     */
    private var delayFrames = 0

    /**
     * Keyed by GifCookie hashCode; rebuilt for each page in loadGifDecoders and cleared in
     * renderPage's finally.
     */
    private var gifDecoders = HashMap<Int, DecoderEntry>()
    /**
     * False when the last written frame only repeats the one before, so getFrameBitmap can return
     * null.
     */
    private var frameChanged = true

    /**
     * Writers wrap bitmap and outputStream, so this must run after run has created bitmap; each
     * page and each transition gets a new writer.
     */
    private fun createCompressor(): ImageWriter {
        return when (saveFormat) {
            SaveFormat.BMP -> {
                BmpImageWriter(bitmap, outputStream)
            }
            SaveFormat.PNG -> {
                PngImageWriter(bitmap, outputStream)
            }
            else -> {
                NullImageWriter()
            }
        }
    }

    /**
     * Durations in milliseconds become frames as ms * 25 / 1000, for example 2000 ms gives 50
     * frames.
     */
    private val framesPerSecond = 25
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Writes animationDuration frames, each composing the lower layers, the animated layer at a
     * progress between 0 and 1, and the upper layers.
     */
    private fun drawAnimatedLayer(layer: CookieLayer, framesSum: Int, compressUtil: ImageWriter, firstLayer: Boolean) {
        val animationDuration = layer.animationDuration(framesPerSecond)
        // Only layers with several animation frames keep a copy of the starting image for the
        // photo step logic.
        previousBitmap = if (layer.hasAnimationFrames) {
            animationBitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            null
        }

        // The duration cancels out, leaving progressStep / framesSum; with 4 pages and framesSum
        // 100 each frame adds 0.25 percent.
        frameStep = animationDuration.toFloat() / framesSum * progressStep / animationDuration

        var lastStepFrame = 0
        for (i in 1..animationDuration) {
            bitmap.eraseColor(Color.TRANSPARENT)
            lowerLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)

            // For the first animated layer, when the only layer below it is a video, one extra
            // frame showing just that video bitmap is written without a watermark before the first
            // animated frame.
            if (firstLayer && i == 1 && lowerLayers.layers.size == 1 && lowerLayers.layers[0].video) {
                canvas.drawBitmap(lowerLayers.layers[0].bitmap!!, 0f, 0f, paint)
                writeFrame(compressUtil, frameChanged = true, drawWatermark = false)
            }

            // GIF layers are redrawn into animationBitmap every frame so their decoders advance.
            if (layer.cookie is GifCookie) {
                animationBitmap.eraseColor(Color.TRANSPARENT)
                PosterBuilder.drawAnimationLayer(animationBitmap, AnimationLayer(listOf(layer.cookie)), stylePages.width,
                        stylePages.height, false, gifDecoders)
            }

            // The duration is split into photosCount + 1 equal segments. With 2 photos and 30
            // frames, i = 15 gives stepProgress 0.5, animationProgress 1.5 and step 1.
            if (layer.hasAnimationFrames && layer.cookie is PhotoCookie) {
                val photosCount = (layer.animation as PhotoAnimation).animationPhotos.size
                val animationsCount = photosCount + 1

                // With nothing below and on the first frame, progress is forced to 0.01 rather
                // than 1/duration.
                val delta = lowerLayers.layers.isEmpty() && (i == 1)
                val stepProgress = if (delta) 0.01f else i.toFloat() / animationDuration
                val animationProgress = animationsCount * stepProgress
                val step = min(animationProgress.toInt(), photosCount)

                // On a step change the current image is saved into previousBitmap, the animation
                // step is set, and the cookie is redrawn for that step.
                if (step != lastStepFrame || step != layer.animation!!.step) {
                    previousBitmap?.let {
                        BitmapUtils.setPixels(BitmapUtils.getPixels(animationBitmap), it)
                    } ?: run {
                        previousBitmap = animationBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    }

                    layer.animation.step = step
                    animationBitmap.eraseColor(Color.TRANSPARENT)
                    PosterBuilder.drawAnimationLayer(animationBitmap, AnimationLayer(listOf(layer.cookie)), stylePages.width,
                            stylePages.height, false, gifDecoders)
                }

                // The first segment runs the entry animation at twice its pace, capped at 1: with
                // 3 segments, animationProgress 0.25 gives factor 0.5.
                if (step == 0) {
                    val factor = min(2 * animationProgress, 1f)
                    AnimationDrawer.draw(layer.animation, factor, canvas, layer.bounds, animationBitmap) { c ->
                        c.drawBitmap(animationBitmap, 0f, 0f, paint)
                    }
                } else {
                    // Progress inside the current segment, doubled: 3 segments, stepProgress 0.5,
                    // step 1 gives 2 * 3 * (0.5 - 0.333), about 1, so each image finishes entering
                    // halfway through its segment.
                    val factor = 2 * animationsCount * (stepProgress - (step.toFloat() / animationsCount))
                    val factor2 = min(factor, 1f)
                    previousBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
                    AnimationDrawer.draw(layer.animation, factor2, canvas, layer.bounds, animationBitmap) { c ->
                        c.drawBitmap(animationBitmap, 0f, 0f, paint)
                    }
                }

                lastStepFrame = step
            } else {
                // Other animated layers run linearly and reach progress 1 on the last frame.
                val delta = lowerLayers.layers.isEmpty() && (i == 1)
                val animationProgress = if (delta) 0.01f else i.toFloat() / animationDuration
                AnimationDrawer.draw(layer.animation, animationProgress, canvas, layer.bounds, animationBitmap) { c ->
                    c.drawBitmap(animationBitmap, 0f, 0f, paint)
                }
            }

            // Upper layers are drawn after the animated layer, so they cover it.
            upperLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)

            writeFrame(compressUtil, frameChanged = true, drawWatermark = useWatermark)
        }
    }

    /**
     * Holds the finished layer for transitionDuration frames after its animation, using the same
     * frameStep formula.
     */
    private fun drawStaticLayer(layer: CookieLayer, framesSum: Int, compressUtil: ImageWriter) {
        val transitionDuration = layer.transitionDuration(framesPerSecond)

        frameStep = transitionDuration.toFloat() / framesSum * progressStep / transitionDuration

        // With GIFs every frame is redrawn; otherwise a full redraw happens only when frameIndex
        // equals delayFrames, and all other frames re-encode the unchanged bitmap.
        for (i in 1..transitionDuration) {
            if (gifDecoders.isNotEmpty()) {
                bitmap.eraseColor(Color.TRANSPARENT)
                lowerLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)
                layer.drawFrame(canvas, bitmap, gifDecoders, true, frameIndex < delayFrames, animationDelay)
                upperLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)
                writeFrame(compressUtil, frameChanged = true, drawWatermark = useWatermark)
            } else if (frameIndex == delayFrames) {
                bitmap.eraseColor(Color.TRANSPARENT)
                lowerLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)
                layer.drawFrame(canvas, bitmap, gifDecoders, true, frameIndex < delayFrames, animationDelay)
                upperLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)
                writeFrame(compressUtil, frameChanged = true, drawWatermark = useWatermark)
            } else {
                // Only the first repeated frame is marked changed, so a BITMAP consumer gets null
                // for the rest.
                writeFrame(compressUtil, i == 1, drawWatermark = false)
            }
        }
    }

    /**
     * For each animated or video layer, builds the lower and upper groups from the layers before
     * and after it. A layer is kept in a group if it is already ready or is neither animated nor
     * video, so animated layers appear only after their own turn has set them ready.
     */
    private fun drawLayers(layers: MutableList<CookieLayer>, compressUtil: ImageWriter, framesSum: Int) {
        var firstLayer = true
        val sortedLayers = layers.sortedWith(LayerComparator())
        for (layer in sortedLayers) {
            if (layer.hasAnimation) {
                lowerLayers.decoders = gifDecoders
                val list = layers.subList(0, layers.indexOf(layer))
                val lowerLayerList = (list.filter { it.ready || (!((it.hasAnimation || it.video))) }).toMutableList()
                lowerLayers.layers = lowerLayerList
                upperLayers.decoders = gifDecoders
                val sublist = layers.subList(layers.indexOf(layer) + 1, layers.size)
                val upperLayerList = (sublist.filter { it.ready || (!((it.hasAnimation || it.video))) }).toMutableList()
                upperLayers.layers = upperLayerList
                // Draws the layer alone into animationBitmap as the starting image for
                // drawAnimatedLayer.
                animationBitmap.eraseColor(Color.TRANSPARENT)
                val localCanvas = Canvas(animationBitmap)
                layer.drawFrame(localCanvas, animationBitmap, gifDecoders)
                drawAnimatedLayer(layer, framesSum, compressUtil, firstLayer)

                // When a copy was taken, the layer is given the final animated image through
                // updateBitmap and the copy is freed.
                previousBitmap?.let {
                    layer.updateBitmap(animationBitmap)
                    HackBitmapFactory.free(it)
                }

                if (layer.video) {
                    layer.drawFrame(localCanvas, bitmap, gifDecoders, true, frameIndex < delayFrames, animationDelay)
                }

                drawStaticLayer(layer, framesSum, compressUtil)

                // Marks the layer as done so later groups include it.
                layer.ready = true
                firstLayer = false
            }
            else if (layer.video) {
                lowerLayers.decoders = gifDecoders

                val list = layers.subList(0, layers.indexOf(layer))
                val lowerLayerList = (list.filter { it.ready || (!(it.hasAnimation || it.video)) }).toMutableList()
                lowerLayers.layers = lowerLayerList

                upperLayers.decoders = gifDecoders

                val sublist = layers.subList(layers.indexOf(layer) + 1, layers.size)
                val upperLayerList = (sublist.filter { it.ready || (!(it.hasAnimation || it.video)) }).toMutableList()
                upperLayers.layers = upperLayerList

                bitmap.eraseColor(Color.TRANSPARENT)
                lowerLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)
                layer.drawFrame(canvas, bitmap, gifDecoders, true, frameIndex < delayFrames, animationDelay)
                upperLayers.draw(canvas, bitmap, paint, frameIndex < delayFrames, animationDelay)

                layer.ready = true
            }
        }
    }

    /**
     * Renders one page: builds a layer per style, sizes the pause, then draws the layers and the
     * pause frames.
     */
    private fun renderPage(pageCookie: AnimationLayer, addPageDelay: Boolean, additionalPauseDuration: Long) {
        val layers = mutableListOf<CookieLayer>()
        // The remote value is treated as milliseconds and is added only between pages, never after
        // the last one.
        val betweenPgaesDuration = if (addPageDelay) StudioLib.getRemoteConfig().getInt("BETWEEN_PAGES_DURATION").toLong() else 0
        // For example, 1500 ms of pause gives 37.5, truncated to 37 frames.
        val pauseFramesDuration = framesPerSecond * (additionalPauseDuration + betweenPgaesDuration) / 1000f
        var pauseFrames = pauseFramesDuration.toInt()

        val interval = pageCookie.pageInterval(addPageDelay)
        val compressUtil = createCompressor()

        // GIF cookies skip the pre-render below because their decoders are only loaded after this
        // loop.
        val gifCookieList = pageCookie.styles.filterIsInstance<GifCookie>()
        try {
            for ((i, cookie) in pageCookie.styles.withIndex()) {
                if (cookie !is GifCookie) {
                    animationBitmap.eraseColor(Color.TRANSPARENT)
                    PosterBuilder.drawAnimationLayer(animationBitmap, AnimationLayer(listOf(cookie)), stylePages.width,
                        stylePages.height, false)
                }

                layers.add(CookieLayer(cookie, animationBitmap))
            }

            loadGifDecoders(gifCookieList)

            // Sum of totalDuration frames over the animated layers.
            val isMoreAnimationDuration = layers.filter { it.hasAnimation }.map { it.totalDuration(framesPerSecond) }.sum()
            // With an interval, the video end in frames minus the animation frames: a timeEnd of
            // 10000 ms gives 250, so 100 animation frames leave 150.
            val videoDiff = if (interval == null) 0L else (interval.timeEnd * framesPerSecond / 1000) - isMoreAnimationDuration

            // The pause is stretched to cover the rest of the video when that is longer.
            if (videoDiff > pauseFrames) pauseFrames = videoDiff.toInt()

            var photoLayer: PhotoLayer? = null
            // If several styles carry video, the last one in the list decides animationDelay.
            pageCookie.styles.forEach { cookie ->
                when (cookie) {
                    is BackgroundCookie -> if (cookie.isVideo) photoLayer = PhotoLayer.createFromBackground(cookie)
                    is PhotoCookie -> if (cookie.isVideo) photoLayer = PhotoLayer.createFromPhoto(cookie)
                    is FillCookie -> cookie.photoCookie?.let { if (it.isVideo) photoLayer = PhotoLayer.createFromPhoto(it) }
                }
            }

            val framesSum = isMoreAnimationDuration + pauseFrames
            animationDelay = photoLayer?.videoStart ?: 0L
            // 0 without an interval; with a nonzero video start on a video that does not repeat,
            // the interval end in frames; otherwise the whole page's frame count.
            delayFrames = if (interval == null) {
                0
            } else {
                if (animationDelay != 0L && (photoLayer == null || !photoLayer!!.repeatVideo)) {
                    (interval.timeEnd * framesPerSecond / 1000).toInt()
                } else {
                    framesSum
                }
            }
            drawLayers(layers, compressUtil, framesSum)

            // Pause
            frameStep = pauseFrames.toFloat() / framesSum * progressStep / pauseFrames
            drawPageOverlay(layers, pageCookie, compressUtil, pauseFrames)
        } finally {
            HackBitmapFactory.free(previousBitmap)

            VideoFrameCache.clearCache()

            layers.forEach {
                it.releaseBitmap()
            }

            gifDecoders.forEach {
                it.value.decoder.clear()
            }
        }
    }

    /**
     * Slides from the previous page to this one: bitmap still holds the outgoing page's last frame
     * when this runs.
     */
    private fun renderMoveTransition(pageCookie: AnimationLayer) {
        val hasNoAnimation: (AnimatedStyle) -> Boolean = {
            it.animation?.type == AnimationType.NONE || it.animation == null
        }
        // Only styles without animation are pre-drawn into the lower bitmap; if there are none, it
        // is cleared.
        pageCookie.styles
            .filterIsInstance<AnimatedStyle>()
            .filter(hasNoAnimation)
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.also {
                PosterBuilder.drawAnimationLayer(lowerLayers.bitmap, AnimationLayer(it), width = stylePages.width,
                    height = stylePages.height, eraseBitmap = false)
            }
        ?: lowerLayers.bitmap.eraseColor(Color.TRANSPARENT)

        // Snapshot of the outgoing frame, taken before bitmap is overwritten.
        val layerCanvas = upperLayers.canvas
        layerCanvas.drawBitmap(bitmap, 0f, 0f, paint)
        val animation = Animation(AnimationType.MOVE)
        // For example, a 500 ms MOVE animation gives 12 frames.
        val framesCount = ((framesPerSecond * animation.duration) / 1000f).toInt()

        val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        val compressUtil = createCompressor()

        for (i in 1..framesCount) {
            bitmap.eraseColor(Color.TRANSPARENT)
            canvas.drawBitmap(lowerLayers.bitmap, 0f, 0f, paint)

            // Clears the shared cachedBitmap reference before each draw.
            AnimationDrawer.apply {
                if (cachedBitmap != null) {
                    cachedBitmap = null
                }
            }

            // Runs from (n-1)/n down to 0, so the last frame uses progress 0.
            val progress = (framesCount - i).toFloat() / framesCount
            AnimationDrawer.draw(animation, progress, canvas, bounds) { c ->
                c.drawBitmap(upperLayers.bitmap, 0f, 0f, paint)
            }

            writeFrame(compressUtil, frameChanged = true, drawWatermark = useWatermark)
        }
    }

    /**
     * Pages with no animated layers wrote nothing in drawLayers, so all layers and the watermark
     * are drawn into bitmap first. The pause then uses the same redraw-or-repeat rule as
     * drawStaticLayer.
     */
    private fun drawPageOverlay(layers: MutableList<CookieLayer>, pageCookie: AnimationLayer, compressUtil: ImageWriter, pause: Int) {
        if (layers.none { it.hasAnimation }) {
            // Draw all layers on first frame
            for (layer in layers) {
                layer.drawFrame(canvas, bitmap, gifDecoders, true, frameIndex < delayFrames, animationDelay)
            }

            if (useWatermark) {
                PosterBuilder.drawWatermarkImage(StudioLib.getContext(), canvas, stylePages.width, stylePages.height, watermarkSeed)
            }
        }

        // The first video layer, if any, provides the start offset for the final redraw.
        val photoLayer = layers.firstOrNull { it.video }?.cookie?.let { style ->
            when {
                style is BackgroundCookie && style.isVideo -> PhotoLayer.createFromBackground(style)
                style is PhotoCookie && style.isVideo -> PhotoLayer.createFromPhoto(style)
                style is FillCookie -> {
                    val photoCookie = style.photoCookie
                    if (photoCookie != null && photoCookie.isVideo) {
                        PhotoLayer.createFromPhoto(photoCookie)
                    } else {
                        null
                    }
                }
                else -> null
            }
        }
        for (i in 1..pause) {
            if (gifDecoders.isNotEmpty()) {
                bitmap.eraseColor(Color.TRANSPARENT)
                for (layer in layers) {
                    layer.drawFrame(canvas, bitmap, gifDecoders, true, frameIndex < delayFrames, animationDelay)
                }
                writeFrame(compressUtil, frameChanged = true, drawWatermark = useWatermark)
            } else if (frameIndex == delayFrames) {
                bitmap.eraseColor(Color.TRANSPARENT)
                for (layer in layers) {
                    layer.drawFrame(canvas, bitmap, gifDecoders, true, frameIndex < delayFrames, animationDelay)
                }
                writeFrame(compressUtil, frameChanged = true, drawWatermark = useWatermark)
            } else {
                // Repeat previous frame
                writeFrame(compressUtil, i == 1, drawWatermark = false)
            }
        }

        // Redraws the whole page at the video start without writing a frame, leaving bitmap as the
        // outgoing image for the next transition.
        photoLayer?.also {
            bitmap.eraseColor(Color.TRANSPARENT)
            PosterBuilder.drawAnimationLayer(bitmap, pageCookie, bitmap.width, bitmap.height, false,
                gifDecoders, frameIndex < delayFrames, it.videoStart)
        }
    }

    /**
     * Replaces the decoder map with one decoder per GIF cookie.
     */
    private fun loadGifDecoders(gifCookieList: List<GifCookie>) {
        gifDecoders.clear()

        if (gifCookieList.isNotEmpty()) {
            // The Glide pools need the context from setContext; without one no decoders are
            // created and the GIFs are not animated.
            val bitmapPool = context?.let { Glide.get(it).bitmapPool }
            val byteArrayPool = context?.let { Glide.get(it).arrayPool }
            bitmapPool?.let { pool ->
                byteArrayPool?.let { byteArrayPool ->
                    val loadProvider = GifBitmapProvider(pool, byteArrayPool)
                    for (gifPath in gifCookieList) {
                        var `is`: InputStream? = null
                        try {
                            `is` = FileIOTools.openStream(context!!, gifPath.path, gifPath.uri)
                            `is`?.let {
                            val decoder = StandardGifDecoder(loadProvider)
                            decoder.read(it, it.available())

                                // Each GIF is read in full, with available() as the size, and its
                                // stream is closed in the finally block even if reading fails.
                                gifDecoders[gifPath.hashCode()] = DecoderEntry(decoder, 0, framesPerSecond)
                            }
                        } finally {
                            FileIOTools.close(`is`)
                        }
                    }
                }
            }
        }
    }

    /**
     * NaN comes from a phase with zero frames and adds nothing. That frameStep stays in effect
     * through the next transition, so those frames add no progress.
     */
    private fun addProgress(incValue: Float) {
        progress += if (incValue.isNaN()) 0f else incValue

        // Progress events go out only in the encoding modes.
        if (saveFormat != SaveFormat.BITMAP) {
            org.greenrobot.eventbus.EventBus.getDefault().post(FrameProgressEvent(progress.roundToInt()))
        }
    }

    /**
     * Order matters: the watermark is drawn before encoding so it lands in the output, and
     * progress is added only after waitFrame has released the frame.
     */
    private fun writeFrame(compressUtil: ImageWriter, frameChanged: Boolean, drawWatermark: Boolean) {
        if (drawWatermark) {
            PosterBuilder.drawWatermarkImage(StudioLib.getContext(), canvas, stylePages.width, stylePages.height, watermarkSeed)
        }

        compressUtil.write(frameChanged)
        frameIndex++
        this.frameChanged = frameChanged

        waitFrame()
        addProgress(frameStep)
    }

    /**
     * Picked once, from 0 to 2, so every frame passes the same seed.
     */
    private val watermarkSeed = Random.Default.nextInt(3)

    /**
     * Runs on an EventBus background thread; events without statistics are ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: FFMPEG_Event) {
        val statistics = event.progress

        statistics?.let { stats ->
            val newFrame = stats.videoFrameNumber
            lastEventTime = System.currentTimeMillis()
            // A repeated frame number gives the writer a lead of two more frames.
            if (lastProgress == newFrame) {
                synchronized(this) { stallCount += 2 }
            } else {
                lastProgress = newFrame
            }
        }
    }

    /**
     * Read by the consumer, together with getFrameBitmap, to know when a frame or the end is
     * ready.
     */
    val isFinished: Boolean
        get() = finished

    /**
     * Returns the shared bitmap itself, or null when the last frame was a repeat. The consumer
     * then sets frameAcknowledged.
     */
    fun getFrameBitmap(forceBitmap: Boolean): Bitmap? {
        // Clears finished until the end so the consumer waits for the next published frame.
        progress.also { if (it != 100f) finished = false }
        if (frameChanged || forceBitmap) {
            return bitmap
        }

        return null
    }

    /**
     * Registers for events, allocates bitmaps and groups, renders every page, and on failure posts
     * an error FFMPEG_Event and rethrows.
     */
    override fun run() {
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this@AnimatedPosterFrameBuilder)
            // Initial lead over the encoder: 5 frames when there is video, otherwise 15.
            stallCount = if (hasVideo) 5 else 15
            // w/o release
            AnimationDrawer.cachedBitmap = null
            progress = 0f
            // For example, 4 pages give 25 percent each.
            progressStep = 100f / stylePages.pages.size
            lowerLayers = LayerGroup(stylePages.width, stylePages.height, true)
            upperLayers = LayerGroup(stylePages.width, stylePages.height, false)
            animationBitmap = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
            bitmap = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)

            for ((i, pageCookie) in stylePages.pages.withIndex()) {
                if (i != 0) {
                    renderMoveTransition(pageCookie)
                }

                // The last page gets pauseDuration; every other page gets the remote between-pages
                // delay instead.
                renderPage(pageCookie, i < stylePages.pages.size - 1, if (i == stylePages.pages.size - 1) pauseDuration else 0)
            }

            progress = 100f
            finished = true
            frameChanged = true
        } catch (throwable: Throwable) {
            org.greenrobot.eventbus.EventBus.getDefault().post(FFMPEG_Event(uuid, throwable.message, true))
            throw throwable
        } finally {
            // The initialization checks let cleanup run even when setup failed partway.
            if (::lowerLayers.isInitialized) lowerLayers.release()
            if (::upperLayers.isInitialized) upperLayers.release()
            if (::animationBitmap.isInitialized) HackBitmapFactory.free(animationBitmap)
            // In BITMAP mode bitmap is not freed here, since the consumer may still hold the last
            // frame.
            if (::bitmap.isInitialized && saveFormat != SaveFormat.BITMAP) HackBitmapFactory.free(bitmap)
            AnimationDrawer.let {
                HackBitmapFactory.free(it.cachedBitmap)
                it.cachedBitmap = null
            }

            // Closes the output stream and unregisters, whether or not rendering succeeded.
            FileIOTools.close(outputStream)
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Used for Glide pools and opening GIF streams.
     */
    private var context: Context? = null

    override fun setContext(context: Context) {
        this.context = context
    }

    override fun setOutputStream(os: OutputStream) {
        outputStream = os
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(stylePages, flags)
        dest.writeLong(pauseDuration)
        dest.writeBool(hasVideo)
        dest.writeInt(saveFormat.ordinal)
        dest.writeString(uuid)
    }

    override fun describeContents() = 0

    /**
     * Parcelable creator; it rebuilds the builder through the Parcel constructor.
     */
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AnimatedPosterFrameBuilder> {
            override fun createFromParcel(source: Parcel) = AnimatedPosterFrameBuilder(source)
            override fun newArray(size: Int): Array<AnimatedPosterFrameBuilder?> = arrayOfNulls(size)
        }
    }

}

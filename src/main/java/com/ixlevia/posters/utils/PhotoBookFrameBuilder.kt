/*
 * Renders a horizontal scroll across a row of pages as a sequence of equally sized Bitmap frames,
 * then either passes each frame to an image writer or hands it to a consumer thread. run()
 * allocates the frame buffers and calls renderFrames, which draws every page once and then slides
 * an offset across their combined width. In animation mode, frames rotate through six buffers and
 * are queued for a consumer that calls takeFrame and releaseConsumer. For BMP and PNG output, the
 * producer is instead throttled against frame numbers reported through FFMPEG_Event. The producer
 * and consumer share finished, _frameReady and _frameConsumed, guarded by _frameLock and
 * _consumeLock.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Parcel
import android.os.Parcelable
import app.image.writer.BmpImageWriter
import app.image.writer.ImageWriter
import app.image.writer.NullImageWriter
import app.image.writer.PngImageWriter
import com.ixlevia.clipstudio.engine.FFMPEG_Event
import com.ixlevia.clipstudio.engine.IFrameBuilder
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.utils.animation.AnimatedPosterBuilder
import kotlin.math.roundToInt
import java.io.OutputStream
import java.util.LinkedList
import java.util.Queue
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhotoBookFrameBuilder(
    private var stylePages: StylePages,
    private val duration: Long,
    private val saveFormat: SaveFormat,
    private var uuid: String?,
    private val frameRate: Int,
    private val forAnimation: Boolean = false,
    private val listener: FrameListener? = null,
) : IFrameBuilder {
    val progress: Float
        get() = _progress

    val isFrameReady
        get() = _frameReady

    val isFrameConsumed
        get() = _frameConsumed

    /**
     * Callbacks arrive on the rendering thread: onProgress while each frame is drawn, onFirstFrame
     * after frame 0, and onFinished from run's finally block.
     */
    interface FrameListener {
        fun onProgress(volume: Int)
        fun onFirstFrame()
        fun onFinished()
    }

    enum class SaveFormat {
        BMP,
        PNG,
        BITMAP
    }

    enum class Order {
        FIRST,
        SECOND,
        THIRD
    }

    private lateinit var secondBitmap: Bitmap
    private lateinit var thirdBitmap: Bitmap
    private lateinit var secondCanvas: Canvas
    private lateinit var thirdCanvas: Canvas

    private lateinit var secondBitmapCopy: Bitmap
    private lateinit var thirdBitmapCopy: Bitmap
    private lateinit var secondCanvasCopy: Canvas
    private lateinit var thirdCanvasCopy: Canvas
    @Volatile
    private var finished: Boolean = false

    fun setRunning(running: Boolean) {
        _running = running
    }

    /**
     * Latest video frame number reported by onMessageEvent; throttle keeps _tickCount from running
     * ahead of it.
     */
    @Volatile
    private var _lastFrame = 0

    /**
     * Number of frames the producer may run ahead of _lastFrame. run sets it to 15, each repeated
     * frame report adds 2, and each throttle timeout adds 1.
     */
    @Volatile
    private var _stallCredit = 0

    /**
     * Stays 0 until the first FFMPEG_Event arrives, and throttle does not block before then.
     */
    @Volatile
    private var _lastEventTime = 0L

    private var _tickCount = 0

    private var outputStream: OutputStream? = null
    private var context: Context? = null

    private lateinit var bitmap: Bitmap
    private lateinit var bitmapCopy: Bitmap
    private lateinit var canvas: Canvas
    private lateinit var canvasCopy: Canvas
    private var _progress = 0f
    private var _frameCount = 0

    @Volatile
    private var _frameConsumed: Boolean = false

    @Volatile
    private var _frameReady: Boolean = false

    @Volatile
    private var _running: Boolean = false
    /**
     * Animation-mode frames waiting for takeFrame; every access is synchronized on the queue
     * itself.
     */
    private val _frameQueue: Queue<Bitmap> = LinkedList()
    private var _order = Order.FIRST
    private var _primary = true
    private var _started = true
    private val _frameLock: Object = Object()
    private val _consumeLock: Object = Object()

    /**
     * Builds a new writer on each access, so renderFrames reads it once. BITMAP format gets a
     * NullImageWriter because its frames are taken from memory instead.
     */
    private val encoder: ImageWriter
        get() = when (saveFormat) {
            SaveFormat.BITMAP -> NullImageWriter()
            SaveFormat.BMP -> BmpImageWriter(bitmap, outputStream)
            SaveFormat.PNG -> PngImageWriter(bitmap, outputStream)
        }

    /**
     * Must run after run() has created the buffers, since getCanvas and the writer read the
     * lateinit bitmaps.
     */
    private fun renderFrames() {
        val pageBitmaps = mutableListOf<Bitmap>()
        stylePages.pages.forEach { textureLayer ->
            val bitmap = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
            PosterBuilder.drawAnimationLayer(
                bitmap, textureLayer, stylePages.width, stylePages.height, true
            )
            pageBitmaps.add(bitmap)
        }
        val encoder: ImageWriter = encoder
        // For example, a duration of 5000 ms at 30 fps gives 150, and the inclusive loop below
        // then draws 151 frames.
        val framesTotal = (duration * frameRate / 1000f).toInt()
        // With 3 pages 1000 px wide, the offset runs from 0 to 2000. A single page gives 0, so the
        // view never moves.
        val maxOffset = (stylePages.width * (stylePages.pages.size - 1)).toFloat()
        val offsetDelta = maxOffset / framesTotal.toFloat()
        val progressDelta = 100 / framesTotal.toFloat()

        for (frame in 0..framesTotal) {
            // Signals readiness before stopping so that a consumer blocked in takeFrame can wake.
            if (!_running) {
                signalFrameReady()
                break
            }
            if (Thread.currentThread().isInterrupted) return

            // Fades in over the first second of frames and out over the last one
            val percent = if (frame > frameRate && frame < framesTotal - frameRate) -1
                else if (frame <= frameRate) (frame * 100) / frameRate else (framesTotal - frame) * 100 / frameRate
            // Worked example at 30 fps over 150 frames: frame 15 reports 50, and frame 145 reports
            // (150-145)*100/30 = 16.
            if (percent != -1) listener?.onProgress(percent)

            val offset = offsetDelta * frame
            // For example, an offsetDelta of 13.33 at frame 90 gives an offset of 1200, which is
            // page 1 shifted left by 200, so page 2 is drawn starting at x=800.
            val currentPage = offset.toInt() / stylePages.width
            val pageOffset = offset - currentPage * stylePages.width

            val canvas = getCanvas()
            val bitmapToDraw = pageBitmaps[currentPage]
            canvas.drawBitmap(bitmapToDraw, -pageOffset, 0f, null)

            // The last page has no neighbor. At the final frame the offset equals maxOffset, so
            // pageOffset is 0 and the page fills the frame exactly.
            if (currentPage + 1 < stylePages.pages.size) {
                val nextCanvas = getCanvas()
                val nextBitmap = pageBitmaps[currentPage + 1]
                nextCanvas.drawBitmap(nextBitmap, stylePages.width - pageOffset, 0f, null)
            }
            // The buffer just drawn is queued before advanceOrder moves on, so the next frame goes
            // into a different one of the six buffers.
            if (forAnimation) {
                synchronized(_frameQueue) {
                    if (_primary) {
                        when (_order) {
                            Order.FIRST -> _frameQueue.add(bitmap)
                            Order.SECOND -> _frameQueue.add(secondBitmap)
                            Order.THIRD -> _frameQueue.add(thirdBitmap)
                        }
                    } else {
                        when (_order) {
                            Order.FIRST -> _frameQueue.add(bitmapCopy)
                            Order.SECOND -> _frameQueue.add(secondBitmapCopy)
                            Order.THIRD -> _frameQueue.add(thirdBitmapCopy)
                        }
                    }
                }
                advanceOrder()
            }
            encoder.write(true)
            _frameCount++
            _started = true
            // After 151 increments of 100/150, the total overshoots 100 slightly; run then sets it
            // to exactly 100.
            updateProgress(progressDelta)
            if (frame == 0) listener?.onFirstFrame()
            waitForConsumer()
        }

        // Keeps the page bitmaps alive until the consumer has taken the last queued frame, because
        // takeFrame releases this wait when finished is set and at most one frame remains.
        if (forAnimation) {
            finished = true
            if (!_frameQueue.isEmpty()) {
                synchronized(_consumeLock) {
                    _frameConsumed = false
                    while (!_frameConsumed) {
                        _consumeLock.wait()
                    }
                }
            }
        }
        pageBitmaps.forEach { it.recycle() }
    }

    /**
     * Outside animation mode, every frame is drawn onto the single primary canvas, which is also
     * the bitmap the writer encodes.
     */
    private fun getCanvas(): Canvas {
        if (forAnimation) {
            if (_primary) {
                return when (_order) {
                    Order.FIRST -> canvas
                    Order.SECOND -> secondCanvas
                    Order.THIRD -> thirdCanvas
                }
            }
            return when (_order) {
                Order.FIRST -> canvasCopy
                Order.SECOND -> secondCanvasCopy
                Order.THIRD -> thirdCanvasCopy
            }
        }
        return canvas
    }

    private fun updateProgress(incValue: Float) {
        _progress += if (incValue.isNaN()) 0f else incValue
        if (saveFormat != SaveFormat.BITMAP) {
            org.greenrobot.eventbus.EventBus.getDefault().post(AnimatedPosterBuilder.FrameProgressEvent(_progress.roundToInt()))
        }
    }

    // Cycles through the three buffers, switching between primary and copy sets after each full round
    private fun advanceOrder() {
        // The set is flipped before the order wraps, so THIRD in the primary set is followed by
        // FIRST in the copy set. Each buffer is reused only six frames after it was last queued.
        if (_order == Order.THIRD) _primary = !_primary
        _order = when (_order) {
            Order.FIRST -> {
                Order.SECOND
            }

            Order.SECOND -> {
                Order.THIRD
            }

            Order.THIRD -> {
                Order.FIRST
            }
        }
    }

    private fun signalFrameReady() {
        synchronized(_frameLock) {
            _frameReady = true
            _frameLock.notify()
        }
    }

    // Holds the producer back while it is ahead of the frames reported by the encoder
    private fun throttle() {
        _tickCount++
        if (_lastEventTime == 0L) return
        // Example: with _tickCount 40, _stallCredit 15 and _lastFrame 20, 40-15 = 25 > 20, so it
        // sleeps in 300 ms steps. Once more than 2500 ms have passed since the last event, it adds
        // one credit and continues.
        var waited = System.currentTimeMillis() - _lastEventTime
        while (_tickCount - _stallCredit > _lastFrame) {
            try {
                if (waited > 2500L) {
                    _stallCredit++
                    return
                }
                Thread.sleep(300)
                waited += 300L
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so that renderFrames sees it and returns on the next
                // frame.
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    /**
     * BMP and PNG only throttle. BITMAP animation blocks while three frames are queued, and plain
     * BITMAP mode hands off one frame at a time.
     */
    private fun waitForConsumer() {
        if (saveFormat != SaveFormat.BITMAP) {
            throttle()
            return
        }
        if (forAnimation) {
            synchronized(_frameLock) {
                if (!_frameReady) {
                    _frameReady = true
                    _frameLock.notify()
                }
            }
            synchronized(_consumeLock) {
                var needsWait: Boolean
                synchronized(_frameQueue) {
                    needsWait = _frameQueue.size >= 3
                }
                if (needsWait) {
                    _frameConsumed = false
                    while (!_frameConsumed) {
                        _consumeLock.wait()
                    }
                }
            }
        } else {
            _frameReady = true
            // Busy-waits in 10 ms steps until the consumer calls setFrameConsumed(true), then
            // clears the flag for the next frame.
            while (!_frameConsumed) {
                Thread.sleep(10)
            }
            _frameConsumed = false
        }
    }

    fun releaseConsumer() {
        synchronized(_consumeLock) {
            if (!_frameConsumed) {
                _frameConsumed = true
                _consumeLock.notify()
            }
        }
    }

    /**
     * Blocks until a frame is queued or rendering has finished. It returns null when the queue is
     * empty after finishing.
     */
    fun takeFrame(): Bitmap? {
        synchronized(_frameLock) {
            synchronized(_frameQueue) {
                // Recomputed under the lock so that a stale true value cannot skip the wait when
                // the queue is empty.
                _frameReady = !_frameQueue.isEmpty() || finished
            }
            while (!_frameReady) {
                _frameLock.wait()
            }
        }
        synchronized(_frameQueue) {
            // Handing out the last queued frame after finishing also unblocks the producer's final
            // wait in renderFrames.
            if (finished && _frameQueue.size <= 1 && !_frameConsumed) {
                releaseConsumer()
            }
            return _frameQueue.poll()
        }
    }

    /**
     * Reading this clears _frameReady until progress reaches 100. It always returns the primary
     * bitmap.
     */
    val frameBitmap: Bitmap
        get() {
            if (_progress != 100f) {
                synchronized(_frameLock) {
                    _frameReady = false
                }
            }
            return bitmap
        }

    fun getFrameRate(): Int {
        return this.frameRate
    }

    val consumeLock: Any
        get() = _consumeLock

    /**
     * Delivered on an event-bus worker thread. A frame number equal to the previous one counts as
     * a stall and grants two extra frames of lead.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: FFMPEG_Event) {
        val progress = event.progress
        if (progress != null) {
            val frame = progress.videoFrameNumber
            _lastEventTime = System.currentTimeMillis()
            if (frame == _lastFrame) _stallCredit+= 2
            else _lastFrame = frame
        }
    }

    override fun setContext(context: Context) {
        this.context = context
    }

    fun setFrameConsumed(consumed: Boolean) {
        _frameConsumed = consumed
    }

    /**
     * Registers on the event bus before rendering so that encoder progress events can drive
     * throttle.
     */
    override fun run() {
        try {
            _running = true
            org.greenrobot.eventbus.EventBus.getDefault().register(this)
            _stallCredit = 15
            _progress = 0f
            bitmap = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            if (forAnimation) {
                bitmapCopy = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
                canvasCopy = Canvas(bitmapCopy)
                secondBitmap = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
                thirdBitmap = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
                secondCanvas = Canvas(secondBitmap)
                thirdCanvas = Canvas(thirdBitmap)
                secondBitmapCopy = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
                thirdBitmapCopy = Bitmap.createBitmap(stylePages.width, stylePages.height, Bitmap.Config.ARGB_8888)
                secondCanvasCopy = Canvas(secondBitmapCopy)
                thirdCanvasCopy = Canvas(thirdBitmapCopy)
            }
            finished = false
            renderFrames()
            _progress = 100f
            _frameReady = true
            _started = true
        } catch (t: Throwable) {
            // Reports the failure with this builder's uuid before rethrowing.
            org.greenrobot.eventbus.EventBus.getDefault().post(FFMPEG_Event(uuid, t.message, true))
            throw t
        } finally {
            // Buffers are freed only for BMP and PNG output, because in BITMAP format they are the
            // frames handed to the consumer.
            if (this::bitmap.isInitialized && saveFormat != SaveFormat.BITMAP) {
                HackBitmapFactory.free(bitmap)
            }
            if (this::secondBitmap.isInitialized && saveFormat != SaveFormat.BITMAP) {
                HackBitmapFactory.free(secondBitmap)
            }
            if (this::thirdBitmap.isInitialized && saveFormat != SaveFormat.BITMAP) {
                HackBitmapFactory.free(thirdBitmap)
            }
            if (this::bitmapCopy.isInitialized && saveFormat != SaveFormat.BITMAP) {
                HackBitmapFactory.free(bitmapCopy)
            }
            if (this::secondBitmapCopy.isInitialized && saveFormat != SaveFormat.BITMAP) {
                HackBitmapFactory.free(secondBitmapCopy)
            }
            if (this::thirdBitmapCopy.isInitialized && saveFormat != SaveFormat.BITMAP) {
                HackBitmapFactory.free(thirdBitmapCopy)
            }
            FileIOTools.close(outputStream)
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
            // Set in finally so that a consumer waiting in takeFrame wakes even after a failure.
            finished = true
            signalFrameReady()
            listener?.onFinished()
            _running = false
        }
    }

    /**
     * The field order must match the Parcel constructor. forAnimation and listener are not
     * written, so a restored builder uses their defaults.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(stylePages, flags)
        dest.writeLong(duration)
        // Stored by ordinal, so reordering SaveFormat changes what older parcels decode to.
        dest.writeInt(saveFormat.ordinal)
        dest.writeString(uuid)
        dest.writeInt(frameRate)
    }

    override fun describeContents(): Int = 0

    constructor(src: Parcel)
            : this(
        src.readParcelable<StylePages>(StylePages::class.java.classLoader)!!,
        src.readLong(),
        SaveFormat.values()[src.readInt()],
        src.readString(),
        src.readInt()
    )

    class Creator : Parcelable.Creator<PhotoBookFrameBuilder> {
        override fun createFromParcel(source: Parcel): PhotoBookFrameBuilder = PhotoBookFrameBuilder(source)
        override fun newArray(size: Int): Array<PhotoBookFrameBuilder?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoBookFrameBuilder> = Creator()
    }
}

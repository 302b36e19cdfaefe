/*
 * Plays a page's layer animations one after another on top of StylePageLayout's normal drawing.
 * startAnimations sorts the animated layers by their order value and posts timed frame ticks on a
 * main-looper Handler. Each tick sets an animation's progress and invalidates the view. While
 * animating, onDraw draws the single layer in progress between two LayerRenderer caches holding
 * the layers below and above it. When the last layer's timing runs out, a delayed callback calls
 * finishPageAnimation, which cancels pending posts, sets every progress to 1, clears the caches
 * and notifies the TransitionListener. Progress -1 marks an animation as not started and 1 as
 * done; prepareAnimations and randomizeAnimations assign random types, and assignAnimationOrders
 * numbers the layers.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import app.ui.callbacks.TransitionListener
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.StyleGifLayer
import com.ixlevia.posters.ui.layer.LayerRenderer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.BitmapCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.random.Random

class AnimationStylePageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StylePageLayout(context, attrs, defStyleAttr) {

    /**
     * Carries every scheduled tick and end callback, so removeCallbacksAndMessages(null) on it
     * cancels a whole run at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var animating = false
    /**
     * Bitmap caches of the layers beneath and above the layer now animating; they are rebuilt only
     * when that layer changes and cleared when a run ends.
     */
    private val beforeCache = LayerRenderer()
    private val afterCache = LayerRenderer()
    /**
     * Index into layers whose neighbours are cached; -1 means no cache is built yet, and
     * drawAnimatedLayers then falls back to index 0.
     */
    private var lastAnimatedIndex = -1
    private var listener: TransitionListener? = null

    /**
     * Handed to both caches when drawing; playSelectedAnimation turns it off and startAnimations
     * turns it back on.
     */
    private var animateOnDraw = true

    init {
        // Transition callbacks go only to a hosting context that implements TransitionListener;
        // otherwise every listener call is skipped.
        if (context is TransitionListener) {
            listener = context
        }
    }

    override fun onSetupStyleComplete() {
        val bgLayer = layers.filterIsInstance<BackgroundLayer>().firstOrNull()
        // A video background is attached to the page's video view in a Main coroutine; nothing
        // happens if there is no video view.
        if (bgLayer?.isVideo == true) {
            coroutineScope.launch(Dispatchers.Main) {
                videoView?.let {
                    it.applyBackground(bgLayer.style, bgLayer.layerIndex)
                    bgLayer.setVideoView(it)
                }
            }
        }
        // Every animation layer is marked active. Photo animations also preload their extra
        // photos, and masked-video photo layers are bound to the video view.
        getAnimationLayers().forEach { layer ->
            layer.isActive = true
            (layer as? PhotoLayer)?.let { photoLayer ->
                (photoLayer.animation as? PhotoAnimation)?.let { animation ->
                    if (animation.animationPhotos.isNotEmpty()) {
                        // The extra photos are loaded into BitmapCache on the IO dispatcher ahead
                        // of playback, in list order.
                        coroutineScope.launch(Dispatchers.IO) {
                            animation.animationPhotos.forEach { BitmapCache.load(it) }
                        }
                    }

                    if (photoLayer.style.type == FileType.MASKED_VIDEO) {
                        coroutineScope.launch(Dispatchers.Main) {
                            videoView?.let {
                                it.applyStyleFile(photoLayer.style, photoLayer.layerIndex)
                                photoLayer.setVideoView(it)
                            }
                        }
                    }
                }
            }
        }
    }

    fun clearAnimations() {
        // Puts every existing animation back to not started without redrawing; ticks already
        // posted on the handler are not cancelled.
        getAnimationLayers().asSequence().filterNot { it.animation == null }
            .forEach { it.animation!!.progress = -1f }
        lastAnimatedIndex = -1
    }

    val isAnimating get() = animating

    /**
     * Shows every animation in its end state. Unlike finishPageAnimation, it cancels no posted
     * ticks and does not notify the listener.
     */
    fun finishAnimations() {
        getAnimationLayers().asSequence().filterNot { it.animation == null }
            .forEach { it.animation!!.progress = 1f }
        lastAnimatedIndex = -1
        invalidate()
    }

    fun startAnimations(additionalPauseDuration: Long) {
        // Kept layers are those with a type other than NONE, plus video photo layers even with
        // NONE. They are sorted by ascending order and play in that sequence.
        val sortedLayers = getAnimationLayers().asSequence()
            .filterNot { it.animation == null }
            .filter { it.animation!!.type != AnimationType.NONE || it is PhotoLayer && it.isVideo }
            .sortedWith(OrderComparator)
            .toList()

        // Drops ticks from any earlier run so they cannot interleave with this one.
        handler.removeCallbacksAndMessages(null)
        animateOnDraw = true

        // Only the first matching layer of each kind is restarted or set to previewing.
        layers.find { it is FillLayer }?.let { restartLayer(it) }

        layers.find { it is PhotoLayer && it.isVideo }?.let {
            (it as PhotoLayer).previewing = true
        }

        layers.find { it is PhotoLayer && it.isVideo && it.style.path.isEmpty() }?.let {
            restartLayer(it)
        }

        layers.find { it is BackgroundLayer }?.let { restartLayer(it) }

        // With nothing to animate, the page waits for the video's remaining time plus the extra
        // pause and then finishes. For example, 3000 ms left plus a 1000 ms pause gives 4000 ms.
        if (sortedLayers.isEmpty()) {
            val videoViewTime = videoView?.getRemainingDuration()?.toInt() ?: 0
            val totalDelay = videoViewTime + additionalPauseDuration
            handler.postDelayed({ onDelayedEnd(this) }, totalDelay)
            animating = true
            listener?.onTransitionFinished()
            return
        }

        // Start time in ms of the current layer's first tick, counted from now.
        var delay = 0
        sortedLayers.forEachIndexed { index, layer ->
            val animation = layer.animation!!
            animation.progress = -1f

            // A 500 ms animation gives 500 / 40 = 12 frames; anything under 40 ms gives 0.
            val framesCount = layer.animationDuration / 40 // 25 fps
            // Pause after this layer's animation before the next one starts
            val tickInterval = if (layer.animation!!.type === AnimationType.NONE)
                0
            else
                if (layer is StyleGifLayer) {
                    (layer.gifComponent.duration * layer.gifComponent.durationScale).toInt() - layer.animationDuration
                } else {
                    layer.animation!!.nextAnimationDelay
                }
            // Too short for frames: a single call at the start time, which only drives video photo
            // layers and leaves other layers' progress at -1.
            if (framesCount == 0) {
                handler.postDelayed({
                    scheduleLayerStart(layer, this, index, sortedLayers, tickInterval, additionalPauseDuration)
                }, delay.toLong())
            } else {
                // Ticks 0 through framesCount inclusive are posted. For example, 500 ms gives a
                // tick duration of 41 ms and 13 ticks at delay + 0, 41, … 492, so the last tick
                // lands a little before the nominal end.
                val tickDuration = layer.animationDuration.div(framesCount)
                for (tick in 0..framesCount) {
                    handler.postDelayed({
                        animateFrame(layer, tick, framesCount, this, index, sortedLayers, tickInterval, additionalPauseDuration)
                    }, (delay + tickDuration * tick).toLong())
                }
            }

            // A 500 ms layer with a 200 ms gap starts the next layer 700 ms later.
            delay += layer.animationDuration + tickInterval
        }
        animating = true
        // The listener hears onTransitionFinished as soon as scheduling is done, before any frame
        // has run.
        listener?.onTransitionFinished()
    }

    private fun animateFrame(
        layer: StyleLayer<*, *>,
        tick: Int,
        framesCount: Int,
        layout: AnimationStylePageLayout,
        index: Int,
        sortedLayers: List<StyleLayer<*, *>>,
        tickInterval: Int,
        additionalPauseDuration: Long
    ) {
        val animation = layer.animation!!
        // Progress climbs from 0 at tick 0 to 1 at the last tick; with 12 frames, tick 3 gives
        // 0.25.
        animation.progress = tick / framesCount.toFloat()
        // A video photo layer restarts its video on its first tick.
        if (tick == 0 && layer is PhotoLayer && layer.isVideo) {
            handler.post { showLayer(layout, layer) }
        }
        // The final tick of the last layer schedules the end of the page.
        if (index == sortedLayers.size - 1 && tick == framesCount) {
            var interval = tickInterval
            val videoView = layout.videoView
            // When the video is not buffering, the page waits at least its remaining time; while
            // it buffers, only the layer's gap and the pause count.
            if (videoView == null || !videoView.isBuffering()) {
                interval = max(videoView?.getRemainingDuration()?.toInt() ?: 0, interval)
            }
            val totalDelay = interval + additionalPauseDuration
            handler.postDelayed({ onAnimationEnd(layout) }, totalDelay)
        }
        layout.invalidate()
    }

    /** Starts the layer's video over on the page's player; any other layer is just drawn again. */
    private fun restartLayer(layer: StyleLayer<*, *>) {
        if (layer is PhotoLayer && layer.isVideo || layer is BackgroundLayer && layer.isVideo || layer is FillLayer) {
            videoView?.resetPlaybackMode()
        }
        invalidate()
    }

    private fun showLayer(layout: AnimationStylePageLayout, layer: StyleLayer<*, *>) {
        layout.restartLayer(layer)
    }

    /**
     * Jumps a frameless video layer to progress 0, restarts its video, and marks it done 50 ms
     * later.
     */
    private fun beginLayerAnimation(layer: StyleLayer<*, *>, layout: AnimationStylePageLayout) {
        (layer as PhotoLayer).animation!!.progress = 0f
        layout.restartLayer(layer)
        handler.postDelayed({ endLayerAnimation(layer) }, 50)
    }

    private fun endLayerAnimation(layer: PhotoLayer) {
        layer.animation!!.progress = 1f
    }

    /**
     * Stands in for frame ticks when a layer lasts under 40 ms; only the last layer schedules the
     * page end, with the same video rule as animateFrame.
     */
    private fun scheduleLayerStart(
        layer: StyleLayer<*, *>,
        layout: AnimationStylePageLayout,
        index: Int,
        sortedLayers: List<StyleLayer<*, *>>,
        tickInterval: Int,
        additionalPauseDuration: Long
    ) {
        if (layer is PhotoLayer && layer.isVideo) {
            handler.post { beginLayerAnimation(layer, layout) }
        }
        if (index == sortedLayers.size - 1) {
            var interval = tickInterval
            val videoView = layout.videoView
            if (videoView == null || !videoView.isBuffering()) {
                interval = max(videoView?.getRemainingDuration()?.toInt() ?: 0, interval)
            }
            handler.postDelayed({ resumeAfterDelay(layout) }, interval + additionalPauseDuration)
        }
        layout.invalidate()
    }

    /**
     * The three end callbacks all finish the page with a move to the next page.
     */
    private fun onAnimationEnd(layout: AnimationStylePageLayout) {
        layout.finishPageAnimation(true)
    }

    private fun resumeAfterDelay(layout: AnimationStylePageLayout) {
        layout.finishPageAnimation(true)
    }

    private fun onDelayedEnd(layout: AnimationStylePageLayout) {
        layout.finishPageAnimation(true)
    }

    /**
     * Replays only the selected layer's animation, cancelling any page run. It draws cached
     * neighbours with animateOnDraw off and never finishes the page.
     */
    fun playSelectedAnimation() {
        handler.removeCallbacksAndMessages(null)
        animateOnDraw = false

        // Get selected layer
        selected?.let { layer ->
            val animation = layer.animation ?: return
            animation.progress = -1f
            val framesCount = layer.animationDuration / 40 // 25 fps
            // Animations shorter than 40 ms are not replayed and leave progress at -1.
            if (framesCount <= 0) return

            for (tick in 0..framesCount) {
                val tickDuration = layer.animationDuration.div(framesCount)
                handler.postDelayed({
                    onSelectedAnimationStep(animation, tick, framesCount, this)
                }, (tick * tickDuration).toLong())
            }

            animating = true
        }
    }

    /**
     * Ends any run at once: pending posts are dropped, all animations are shown complete, GIFs
     * stop, and the caches are emptied. It also calls the onAnimationsFinished hook before
     * reporting whether to move on.
     */
    fun finishPageAnimation(transitionToNextPage: Boolean = false) {
        handler.removeCallbacksAndMessages(null)
        getAnimationLayers().asSequence().filterNot { it.animation == null }.forEach { it.animation!!.progress = 1f }

        layers.asSequence().filterIsInstance<StyleGifLayer>().forEach { layer ->
            layer.gifComponent.setPlaying(false)
        }

        animating = false
        beforeCache.clear()
        afterCache.clear()
        lastAnimatedIndex = -1
        // Only the first video photo layer without an animation leaves preview mode.
        layers.filterIsInstance<PhotoLayer>().find { it.isVideo && it.animation == null }?.let {
            it.previewing = false
        }
        invalidate()
        onAnimationsFinished()

        listener?.onTransitionChanged(transitionToNextPage)
    }

    private fun onSelectedAnimationStep(animation: Animation, tick: Int, framesCount: Int, view: AnimationStylePageLayout) {
        // On the last step it resets the run state like finishPageAnimation, but keeps the other
        // layers' progress and reports no page change.
        animation.progress = tick / framesCount.toFloat()
        if (tick == framesCount) {
            animating = false
            beforeCache.clear()
            afterCache.clear()
            lastAnimatedIndex = -1
            listener?.onTransitionChanged(false)
        }
        view.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (layers.isEmpty()) return
        // While animating, drawAnimatedLayers always returns true, so the plain draw is used only
        // when not animating.
        if (!animating) {
            super.onDraw(canvas)
        } else {
            if (!drawAnimatedLayers(canvas)) {
                super.onDraw(canvas)
            }
        }
    }

    private fun drawAnimatedLayers(canvas: Canvas): Boolean {
        // The layer being animated is the first in z-order whose progress is neither -1 nor 1,
        // counting 0 as in progress. Between animations, the previously cached layer is kept.
        val index = layers.indexOfFirst { it.animation?.let { a -> a.progress != -1f && a.progress != 1f } ?: false }
        var idx = index

        if (idx == -1) {
            idx = max(0, lastAnimatedIndex)
        }

        // Cache layers for current animation step
        if (idx != lastAnimatedIndex) {
            val layer = layers[idx]
            if (layer is StyleGifLayer) {
                layer.gifComponent.setPlaying(true)
            }
            beforeCache.clear()
            // Only the lower cache gets the page fill colour; the upper cache stays a transparent
            // overlay.
            beforeCache.cacheLayers(layers.subList(0, idx), canvas.width, canvas.height, fillColor)
            afterCache.clear()
            if (idx < layers.size) {
                afterCache.cacheLayers(layers.subList(idx + 1, layers.size),
                    canvas.width, canvas.height)
            }
            // Clears the drawer's shared bitmap so it is not reused for the new layer.
            AnimationDrawer.cachedBitmap = null
            lastAnimatedIndex = idx
        }

        beforeCache.draw(canvas, animateOnDraw)

        // Draw current animating layer
        if (layers.isNotEmpty()) {
            // The live layer is drawn between the two caches to keep z-order; a GIF layer is
            // advanced before drawing.
            layers[idx].apply {
                if (this is StyleGifLayer) {
                    gifComponent.playAnimation()
                }
                draw(canvas)
            }
        }

        afterCache.draw(canvas, animateOnDraw)
        return true
    }

    override fun prepareAnimations() {
        // Reports whether any layer already carries a real animation.
        val hasAnimations = layers.any { it.animation != null && it.animation?.type != AnimationType.NONE }
        getAnimationLayers().filter {
            // Layers without an animation always get one. If no layer has a real animation, layers
            // whose NONE animation has order 0 also get one, except video photo layers.
            when {
                it.animation == null -> true
                hasAnimations -> false
                it.animation?.type != AnimationType.NONE || it is PhotoLayer && it.isVideo -> false
                else -> it.animation?.order == 0
            }
        }.forEach {
            val types = AnimationType.getAvailableAnimations(it)
            // getAvailableAnimations must return a non-empty list, since Random.nextInt(0) throws
            // IllegalArgumentException.
            val randomType = types[Random.nextInt(types.size)]
            val animation = when {
                // Video photo layers get a default Animation, with no random type.
                it is PhotoLayer && it.isVideo -> Animation()
                it is PhotoLayer && !it.usesPhotoDelegate() -> PhotoAnimation(randomType)
                else -> Animation(randomType)
            }.apply {
                progress = -1f
            }
            it.animation = animation
        }
        assignAnimationOrders(getAnimationLayers())
    }

    override fun randomizeAnimations() {
        // Replaces every animation layer's animation with a fresh random one, including video
        // layers. It then reassigns the orders.
        getAnimationLayers().forEach {
            val types = AnimationType.getAvailableAnimations(it)
            val randomType = types[Random.nextInt(types.size)]
            val animation =
                when (it) {
                    is PhotoLayer -> {
                        if (!it.usesPhotoDelegate()) PhotoAnimation(randomType) else Animation(randomType)
                    }
                    else -> Animation(randomType)
                }.apply {
                    progress = -1f
                }
            it.animation = animation
        }
        assignAnimationOrders(getAnimationLayers())
    }

    /**
     * Only orders still at -1 are set. Text and GIF layers are numbered top to bottom, each
     * preceded by unnumbered shapes that contain its centre. Any other shapes and photos then
     * count down below the starting value.
     */
    private fun assignAnimationOrders(layers: List<StyleLayer<*, *>>) {
        val photos = layers.filterIsInstance<PhotoLayer>().filterNot { it.usesPhotoDelegate() }.filter { it.style.path.isNotEmpty() }
        val shapeLayers = layers.filter { it is SvgLayerElement || it is PhotoLayer && it.usesPhotoDelegate() }
        val textLayers = layers.filter { it is StyleGifLayer || it is StyleTextLayer }.sortedWith(TopComparator)

        // Numbering of text starts above the count of photos and shapes, so the countdown for the
        // rest has room below it.
        var order = photos.size + shapeLayers.size + 1

        for (i in textLayers.indices) {
            // A shape behind a text layer is numbered just before that text, so it appears first.
            shapeLayers.filter { it.animation!!.order == -1 }
                .filter { it.displayBounds.contains(textLayers[i].rawBounds.centerX(), textLayers[i].rawBounds.centerY()) }
                .forEach { it.animation!!.order = order++ }
            textLayers[i].animation?.let { if (it.order == -1) it.order = order++ }
        }

        // The watermark takes the next number without advancing it.
        layers.find { it is WatermarkLayer }?.animation?.let { if (it.order == -1) it.order = order }
        order = photos.size + shapeLayers.size + 1

        // The counter restarts at the same value and counts down, shapes before photos. For
        // example, 2 photos and 1 shape with no text or watermark give the shape 4 and the photos
        // 3 and 2, in list order.
        shapeLayers.filter { it.animation!!.order == -1 }.reversed().forEach { it.animation!!.order = order-- }
        photos.filter { it.animation!!.order == -1 }.reversed().forEach { it.animation!!.order = order-- }
    }

    /**
     * Orders layers by the top edge of their raw bounds, highest on screen first.
     */
    private object TopComparator : Comparator<StyleLayer<*, *>> {
        override fun compare(o1: StyleLayer<*, *>, o2: StyleLayer<*, *>) =
            compareValues(o1.rawBounds.top, o2.rawBounds.top)
    }

    /**
     * Sorts by animation order ascending; every layer passed in must have an animation.
     */
    private object OrderComparator : Comparator<StyleLayer<*, *>> {
        override fun compare(o1: StyleLayer<*, *>, o2: StyleLayer<*, *>) =
            compareValues(o1.animation!!.order, o2.animation!!.order)
    }
}

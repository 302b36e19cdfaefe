/*
 * Turns filter slider values into a float attribute array whose layout depends on the filter
 * family. It then runs the filter synchronously through `AlgorithmFactory`, with a listener that
 * logs failures. The object also holds a `Job` handle and two bounded channels, each keeping at
 * most three items and dropping the oldest on overflow.
 */
package com.ixlevia.lib.algorithm

import app.filter.FilterManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

object FilterApplier {
    @JvmStatic
    var job: Job? = null

    @JvmStatic
    val channel: Channel<Any> = Channel(3, BufferOverflow.DROP_OLDEST)

    // The ARGB queue has its own channel and worker, so neither worker drops the other's items.
    var argbJob: Job? = null
    val argbChannel: Channel<Any> = Channel(3, BufferOverflow.DROP_OLDEST)

    /**
     * There are three layouts. Sketch ids give [level, 25 + level/2], glitch23 ids give [level],
     * and all other ids give [level, flags, opacity, contrast, brightness]. Note that contrast
     * comes before brightness in the last one.
     */
    private fun buildAttrs(
        filterId: Int,
        levelProgress: Int,
        opacityProgress: Int,
        brightnessProgress: Int,
        contrastProgress: Int,
        flipHorizontally: Boolean,
        rotate90: Boolean
    ): FloatArray = when {
        // The division is on floats, so level 11 gives [11, 30.5] and level 50 gives [50, 50].
        FilterManager.isSketchId(filterId) -> floatArrayOf(
            levelProgress.toFloat(),
            25.0f + levelProgress.toFloat() / 2
        )

        FilterManager.isGlitch23Id(filterId) -> floatArrayOf(levelProgress.toFloat())

        else -> floatArrayOf(
            levelProgress.toFloat(),
            (when {
                // Flip adds bit 2 only for ids in `isSeriesSRange`, and rotation adds bit 4 only
                // for ids in `isSeriesSBlock`. With both set the flags value is 6, stored as 6.0f.
                flipHorizontally && FilterManager.isSeriesSRange(filterId) -> 2
                else -> 0
            } or when {
                rotate90 && FilterManager.isSeriesSBlock(filterId) -> 4
                else -> 0
            }).toFloat(),
            opacityProgress.toFloat(),
            contrastProgress.toFloat(),
            brightnessProgress.toFloat()
        )
    }

    fun apply(
        argb: IntArray,
        width: Int,
        height: Int,
        filterId: Int,
        levelProgress: Int,
        opacityProgress: Int,
        brightnessProgress: Int,
        contrastProgress: Int,
        flipHorizontally: Boolean,
        rotate90: Boolean
    ) = applyAttrs(
        argb = argb,
        width = width,
        height = height,
        filterId = filterId,
        attrs = buildAttrs(
            filterId = filterId,
            levelProgress = levelProgress,
            opacityProgress = opacityProgress,
            brightnessProgress = brightnessProgress,
            contrastProgress = contrastProgress,
            flipHorizontally = flipHorizontally,
            rotate90 = rotate90
        )
    )

    /**
     * The task runs on the calling thread. No bridge is passed, so in the non-pro version
     * `AlgorithmFactory` makes one with the pack's key.
     */
    fun applyAttrs(
        argb: IntArray,
        width: Int,
        height: Int,
        filterId: Int,
        attrs: FloatArray
    ) = AlgorithmFactory.create(
        argb = argb,
        argbWidth = width,
        argbHeight = height,
        algorithmId = filterId,
        algorithmAttrs = attrs,
        listener = FilterErrorListener(filterId, attrs)
    )
        .run()
}

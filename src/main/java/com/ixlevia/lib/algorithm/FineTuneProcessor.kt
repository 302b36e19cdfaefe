/*
 * Packs single adjustment values into float attributes for one algorithm id each: -30 brightness
 * and contrast, -16 color balance, -5 saturation and -31 temperature. Each adjustment runs
 * synchronously through one shared `AlgorithmCreator`. The object also owns the bitmap and ARGB
 * queues and their job handles. `applyToBitmap` and `applyToArgb` feed those queues, and the queue
 * consumers drain them. Both senders and consumers lock on this object to check and clear the
 * jobs, so at most one consumer per queue starts through that check.
 */
package com.ixlevia.lib.algorithm

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

object FineTuneProcessor {
    /**
     * Null means no bitmap-queue consumer is running. The bitmap sender sets this field and
     * `processBitmapQueue` clears it, both under the lock.
     */
    @JvmStatic
    var job: Job? = null

    /**
     * The bitmap queue; it holds at most three pending operations and drops the oldest on
     * overflow. The argb queue has its own channel and job.
     */
    @JvmStatic
    val channel = Channel<Any>(3, BufferOverflow.DROP_OLDEST)
    /**
     * Same role as `job` but for the ARGB queue, which is cleared by `processArgbQueue`.
     */
    var argbJob: Job? = null
    val argbChannel = Channel<Any>(3, BufferOverflow.DROP_OLDEST)

    /**
     * One instance serves every caller, whether a queue consumer on `Dispatchers.Default` or a
     * direct call.
     */
    private var algorithmCreator = AlgorithmCreator()

    /**
     * Runs on the caller's thread and returns whatever the task's `run` returns. Errors go to a
     * `FineTuneErrorListener` tagged with this id and these attrs.
     */
    internal fun applyAlgorithm(
        argb: IntArray,
        width: Int,
        height: Int,
        algorithmId: Int,
        attrs: FloatArray,
        copyOriginal: Boolean
    ) = algorithmCreator.create(
        argb = argb,
        argbWidth = width,
        argbHeight = height,
        algorithmId = algorithmId,
        algorithmAttrs = attrs,
        copyOriginal = copyOriginal,
        listener = FineTuneErrorListener(algorithmId, attrs)
    ).run()

    /**
     * Eight elements are needed because id -30 goes through `createScaled`, which reads indexes
     * 0..7. The zeros at 3..6 stay zero after scaling, so brightness 20 and contrast -10 give [20,
     * -10, 0, 0, 0, 0, 0, 0].
     */
    private fun buildBrightnessAttrs(brightness: Int, contrast: Int) =
        floatArrayOf(brightness.toFloat(), contrast.toFloat(), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)

    private fun buildColorBalanceAttrs(highlights: Int, midtones: Int, shadows: Int) =
        floatArrayOf(highlights.toFloat(), midtones.toFloat(), shadows.toFloat())

    /**
     * Saturation sits at index 1 after a zero, and temperature below sits at index 2 after two
     * zeros.
     */
    private fun buildSaturationAttrs(saturation: Int) = floatArrayOf(0.0f, saturation.toFloat())

    private fun buildTemperatureAttrs(temperature: Int) = floatArrayOf(0.0f, 0.0f, temperature.toFloat())

    /**
     * This is the only adjustment using id -30, so it is the only one whose attrs
     * `AlgorithmCreator` scales by the image size.
     */
    fun adjustBrightness(
        argb: IntArray,
        width: Int,
        height: Int,
        brightness: Int,
        contrast: Int,
        copyOriginal: Boolean = false
    ) = applyAlgorithm(
        argb = argb,
        width = width,
        height = height,
        algorithmId = -30,
        attrs = buildBrightnessAttrs(brightness, contrast),
        copyOriginal = copyOriginal
    )

    fun adjustColorBalance(
        argb: IntArray,
        width: Int,
        height: Int,
        highlight: Int,
        midtones: Int,
        shadows: Int,
        copyOriginal: Boolean = false
    ) = applyAlgorithm(
        argb = argb,
        width = width,
        height = height,
        algorithmId = -16,
        attrs = buildColorBalanceAttrs(highlight, midtones, shadows),
        copyOriginal = copyOriginal
    )

    fun adjustSaturation(
        argb: IntArray,
        width: Int,
        height: Int,
        saturation: Int,
        copyOriginal: Boolean = false
    ) = applyAlgorithm(
        argb = argb,
        width = width,
        height = height,
        algorithmId = -5,
        attrs = buildSaturationAttrs(saturation),
        copyOriginal = copyOriginal
    )

    fun adjustTemperature(
        argb: IntArray,
        width: Int,
        height: Int,
        temperature: Int,
        copyOriginal: Boolean = false
    ) = applyAlgorithm(
        argb = argb,
        width = width,
        height = height,
        algorithmId = -31,
        attrs = buildTemperatureAttrs(temperature),
        copyOriginal = copyOriginal
    )
}

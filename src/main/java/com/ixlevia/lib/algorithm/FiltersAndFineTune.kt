/*
 * Queues pixel-editing requests, processes them one at a time per queue on a background coroutine,
 * and hands the edited pixels to a caller-supplied callback. Each apply call packs its arguments
 * into an operation object, sends it to a bounded channel, and starts a consumer on
 * Dispatchers.Default if none is active. The consumer keeps receiving until it finds its channel
 * empty under the lock. Both consumers call applyAdjustments, which runs a fixed sequence of
 * passes over an ARGB array in place.
 */
package com.ixlevia.lib.algorithm

import android.graphics.Bitmap
import app.edit.adjust.ArgbOperation
import app.edit.adjust.BitmapOperation
import app.edit.adjust.BrightnessContrastAdjustments
import app.edit.adjust.FilterAdjustments
import app.edit.adjust.FilterAndFineTuneAdjustments
import app.edit.adjust.LightingAdjustments
import app.edit.adjust.SaturationAdjustments
import app.edit.adjust.TemperatureAdjustments
import com.ixlevia.photostudio.utils.BitmapUtils
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The object itself is the monitor for both queues' start and stop checks, so the two consumers
 * contend on this one lock.
 */
object FiltersAndFineTune {
    /**
     * Each apply overload has its own queue and consumer, so neither consumer takes the other
     * kind of operation.
     */
    private var currentJob: Job? = null
    /**
     * Null, or a completed job, means no consumer is draining argbChannel.
     */
    private var argbJob: Job? = null

    // Keeps only the latest few pending operations; older ones are dropped
    private val channel = Channel<Any>(3, BufferOverflow.DROP_OLDEST)
    /**
     * Holds only ArgbOperation entries, with its own capacity of three.
     */
    private val argbChannel = Channel<Any>(3, BufferOverflow.DROP_OLDEST)

    /**
     * Because the consumer is launched inside this call's coroutineScope, the call that starts a
     * consumer suspends until that consumer stops, including work queued by later callers; a call
     * that finds a consumer running returns right after sending.
     */
    suspend fun apply(
        bitmap: Bitmap,
        filterId: Int,
        filterLevelProgress: Int,
        filterOpacityProgress: Int,
        filterFlipHorizontally: Boolean,
        filterRotate90: Boolean,
        brightnessProgress: Int,
        contrastProgress: Int,
        saturationProgress: Int,
        temperatureProgress: Int,
        highlightsProgress: Int,
        midtonesProgress: Int,
        shadowsProgress: Int,
        operationIdentifier: UUID,
        onComplete: (UUID, IntArray, Int, Int) -> Unit
    ) = coroutineScope {
        // With DROP_OLDEST, send never suspends; when three operations are already waiting, the
        // oldest is discarded and its onComplete is never invoked. Brightness and contrast go into
        // both FilterAdjustments and BrightnessContrastAdjustments.
        channel.send(BitmapOperation(operationIdentifier, bitmap, FilterAndFineTuneAdjustments(
            FilterAdjustments(filterId, filterLevelProgress, filterOpacityProgress, brightnessProgress, contrastProgress, filterFlipHorizontally, filterRotate90),
            BrightnessContrastAdjustments(brightnessProgress, contrastProgress),
            SaturationAdjustments(saturationProgress),
            TemperatureAdjustments(temperatureProgress),
            LightingAdjustments(highlightsProgress, midtonesProgress, shadowsProgress)
        ), onComplete))

        // Start a consumer only when none is running; a running one drains the queue. The check
        // shares a lock with the consumer's emptiness check, which clears the job as it stops.
        synchronized(FiltersAndFineTune) {
            // A null field covers the first call and the normal exit; isCompleted covers a
            // consumer that ended without reaching the line that clears the field.
            if (currentJob == null || currentJob?.isCompleted == true) {
                currentJob = launch(Dispatchers.Default) {
                    do {
                        // The loop only repeats after seeing a non-empty channel, and this is the
                        // sole receiver, so this receive does not wait except on the first pass.
                        val operation = channel.receive()

                        // Entries of any other type, or with other adjustment types, are consumed
                        // and skipped without a callback.
                        if (operation is BitmapOperation) {
                            val filterAndFineTuneAdjustments = operation.adjustments
                            if (filterAndFineTuneAdjustments is FilterAndFineTuneAdjustments) {
                                val bitmap = operation.bitmap
                                // Adjustments are written into this array, and this array is what
                                // onComplete receives along with the bitmap's dimensions.
                                val pixels = BitmapUtils.getPixels(bitmap)
                                val filterAdjustments = filterAndFineTuneAdjustments.filterAdjustments
                                val brightnessContrastAdjustments = filterAndFineTuneAdjustments.brightnessContrast
                                val saturationAdjustments = filterAndFineTuneAdjustments.saturation
                                val temperatureAdjustments = filterAndFineTuneAdjustments.temperature
                                val lightingAdjustments = filterAndFineTuneAdjustments.lighting

                                applyAdjustments(
                                    pixels!!, bitmap.width, bitmap.height,
                                    filterAdjustments.filterId, filterAdjustments.filterLevel, filterAdjustments.filterOpacity,
                                    filterAdjustments.flip, filterAdjustments.rotate90,
                                    brightnessContrastAdjustments.brightness, brightnessContrastAdjustments.contrast,
                                    saturationAdjustments.saturation, temperatureAdjustments.temperature,
                                    lightingAdjustments.highlights, lightingAdjustments.midtones, lightingAdjustments.shadows
                                )

                                // The callback runs on the consumer's Default-dispatcher thread,
                                // so callers must move to another thread themselves if they need
                                // one.
                                operation.onComplete(operation.operationId, pixels, bitmap.width, bitmap.height)
                            }
                        }
                    } while (synchronized(FiltersAndFineTune) { if (channel.isEmpty) { currentJob = null; false } else true })
                }
            }
        }
    }

    /**
     * Takes a raw ARGB array with explicit dimensions and has no temperature or lighting
     * arguments.
     */
    suspend fun apply(
        operationId: UUID,
        argb: IntArray,
        filterId: Int,
        filterLevelProgress: Int,
        filterOpacityProgress: Int,
        brightnessProgress: Int,
        contrastProgress: Int,
        filterFlipHorizontally: Boolean,
        filterRotate90: Boolean,
        saturationProgress: Int,
        width: Int,
        height: Int,
        onComplete: (UUID, IntArray, Int, Int) -> Unit
    ) = coroutineScope {
        // Temperature and lighting are omitted here, so the values read from the operation later
        // are whatever FilterAndFineTuneAdjustments supplies when they are left out.
        argbChannel.send(ArgbOperation(operationId, argb, FilterAndFineTuneAdjustments(
            FilterAdjustments(filterId, filterLevelProgress, filterOpacityProgress, brightnessProgress, contrastProgress, filterFlipHorizontally, filterRotate90),
            BrightnessContrastAdjustments(brightnessProgress, contrastProgress),
            SaturationAdjustments(saturationProgress)
        ), width, height, onComplete))

        // Start a consumer only when none is running; a running one drains the queue. The check
        // shares a lock with the consumer's emptiness check, which clears the job as it stops.
        synchronized(FiltersAndFineTune) {
            // Same start rule as the bitmap queue, applied to argbJob.
            if (argbJob == null || argbJob?.isCompleted == true) {
                argbJob = launch(Dispatchers.Default) {
                    do {
                        val operation = argbChannel.receive()

                        if (operation is ArgbOperation) {
                            val filterAndFineTuneAdjustments = operation.adjustments
                            if (filterAndFineTuneAdjustments is FilterAndFineTuneAdjustments) {
                                val filterAdjustments = filterAndFineTuneAdjustments.filterAdjustments
                                val brightnessContrastAdjustments = filterAndFineTuneAdjustments.brightnessContrast
                                val saturationAdjustments = filterAndFineTuneAdjustments.saturation
                                val temperatureAdjustments = filterAndFineTuneAdjustments.temperature
                                val lightingAdjustments = filterAndFineTuneAdjustments.lighting

                                applyAdjustments(
                                    operation.argb, operation.width, operation.height,
                                    filterAdjustments.filterId, filterAdjustments.filterLevel, filterAdjustments.filterOpacity,
                                    filterAdjustments.flip, filterAdjustments.rotate90,
                                    brightnessContrastAdjustments.brightness, brightnessContrastAdjustments.contrast,
                                    saturationAdjustments.saturation, temperatureAdjustments.temperature,
                                    lightingAdjustments.highlights, lightingAdjustments.midtones, lightingAdjustments.shadows
                                )

                                // The array is edited in place, so the callback receives the same
                                // IntArray the caller passed in.
                                operation.onComplete(operation.operationId, operation.argb, operation.width, operation.height)
                            }
                        }
                    } while (synchronized(FiltersAndFineTune) { if (argbChannel.isEmpty) { argbJob = null; false } else true })
                }
            }
        }
    }

    /**
     * Applies the passes in a fixed order, each working on the output of the previous one; a
     * progress of zero skips its pass, so all-zero arguments leave argb unchanged.
     */
    fun applyAdjustments(
        argb: IntArray, width: Int, height: Int,
        filterId: Int, filterLevelProgress: Int, filterOpacityProgress: Int,
        filterFlipHorizontally: Boolean, filterRotate90: Boolean,
        brightnessProgress: Int, contrastProgress: Int,
        saturationProgress: Int, temperatureProgress: Int,
        highlightsProgress: Int, midtonesProgress: Int, shadowsProgress: Int
    ) {
        // A non-zero filter takes over brightness and contrast. For example, filterId 5 with
        // brightness 20 hands 20 to FilterApplier, and adjustBrightness is not called; filterId 0
        // with contrast -10 runs adjustBrightness instead.
        if (filterId != 0) {
            FilterApplier.apply(
                argb, width, height, filterId, filterLevelProgress,
                filterOpacityProgress, brightnessProgress,
                contrastProgress, filterFlipHorizontally, filterRotate90
            )
        } else if (brightnessProgress != 0 || contrastProgress != 0) {
            FineTuneProcessor.adjustBrightness(argb, width, height, brightnessProgress, contrastProgress)
        }
        // Saturation and temperature each run independently of whether a filter was applied.
        if (saturationProgress != 0) {
            FineTuneProcessor.adjustSaturation(argb, width, height, saturationProgress)
        }
        if (temperatureProgress != 0) {
            FineTuneProcessor.adjustTemperature(argb, width, height, temperatureProgress)
        }
        // If any one of the three is non-zero, the color balance pass runs with all three. For
        // example, highlights 0, midtones 15 and shadows 0 passes the two zeros along as well.
        if (highlightsProgress != 0 || midtonesProgress != 0 || shadowsProgress != 0) {
            FineTuneProcessor.adjustColorBalance(
                argb,
                width,
                height,
                highlightsProgress,
                midtonesProgress,
                shadowsProgress
            )
        }
    }
}

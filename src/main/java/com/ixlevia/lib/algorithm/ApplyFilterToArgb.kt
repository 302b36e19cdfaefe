package com.ixlevia.lib.algorithm

import app.edit.adjust.ArgbOperation
import app.edit.adjust.FilterAdjustments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

@Suppress("spell", "LocalVariableName", "UNUSED_VARIABLE")
internal suspend fun CoroutineScope.applyFilterToArgb(
    operationId: UUID,
    pixels: IntArray,
    filterId: Int,
    filterParams: FloatArray,
    width: Int,
    height: Int,
    callback: Function4<UUID, IntArray, Int, Int, Unit>
) {
    // Parameter layout: 0 level, 1 flags, 2 opacity, 3 contrast, 4 brightness. Missing entries
    // default to 0, and floats are truncated toward zero (2.7 becomes 2).
    val filterLevel = (if (filterParams.isNotEmpty()) filterParams[0] else 0f).toInt()
    val filterOpacity = (if (2 < filterParams.size) filterParams[2] else 0f).toInt()
    val filterBrightness = (if (4 < filterParams.size) filterParams[4] else 0f).toInt()
    val filterContrast = (if (3 < filterParams.size) filterParams[3] else 0f).toInt()
    // Element 1 holds bit flags: 2 = flip, 4 = rotate90
    val flip = ((if (1 < filterParams.size) filterParams[1] else 0f).toInt() and 2) == 2
    // For example, element 1 = 6f sets both flip (6 and 2 = 2) and rotate90 (6 and 4 = 4).
    val rotate90 = ((if (1 < filterParams.size) filterParams[1] else 0f).toInt() and 4) == 4
    FilterApplier.argbChannel.send(ArgbOperation(
        operationId,
        pixels,
        FilterAdjustments(filterId, filterLevel, filterOpacity, filterBrightness, filterContrast, flip, rotate90),
        width,
        height,
        callback
    ))
    // Start a worker only if there is none yet or the previous one has completed. The worker
    // clears the job under the same lock as it finds the queue empty and stops.
    synchronized(FilterApplier) {
        if (FilterApplier.argbJob == null || FilterApplier.argbJob?.isCompleted == true) {
            // Each queued operation carries its own width and height.
            FilterApplier.argbJob = launch(Dispatchers.Default) { processFilterArgbQueue(width, height, callback, pixels) }
        }
    }
}

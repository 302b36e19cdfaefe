package com.ixlevia.lib.algorithm

import app.edit.adjust.BitmapOperation
import app.edit.adjust.FilterAdjustments
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

@Suppress("spell", "LocalVariableName", "UNUSED_VARIABLE")
internal suspend fun CoroutineScope.applyFilterToBitmap(
    bitmap: Bitmap,
    operationId: UUID,
    filterId: Int,
    filterLevel: Int,
    filterOpacity: Int,
    filterBrightness: Int,
    filterContrast: Int,
    flip: Boolean,
    rotate90: Boolean,
    callback: Function4<UUID, IntArray, Int, Int, Unit>
) {
    // A recycled bitmap is dropped before queueing, so it produces no operation and no callback.
    if (bitmap.isRecycled) return
    // The operation is queued before the worker check, so a worker that is still running picks it
    // up without a new launch.
    FilterApplier.channel.send(BitmapOperation(
        operationId,
        bitmap,
        FilterAdjustments(
            filterId,
            filterLevel,
            filterOpacity,
            filterBrightness,
            filterContrast,
            flip,
            rotate90
        ),
        callback
    ))
    // Start a worker only if there is none yet or the previous one has completed. The worker
    // clears the job under the same lock as it finds the queue empty and stops.
    synchronized(FilterApplier) {
        if (FilterApplier.job == null || FilterApplier.job?.isCompleted == true) {
            // The worker is a child of this scope, so cancelling the scope also stops it.
            FilterApplier.job = launch(Dispatchers.Default) { processFilterBitmapQueue(callback) }
        }
    }
}

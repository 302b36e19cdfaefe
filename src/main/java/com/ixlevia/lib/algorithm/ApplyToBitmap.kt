package com.ixlevia.lib.algorithm

import app.edit.adjust.AlgorithmAdjustments
import app.edit.adjust.BitmapOperation
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

internal suspend fun CoroutineScope.applyToBitmap(
    bitmap: Bitmap,
    operationId: UUID,
    algorithmId: Int,
    attrs: FloatArray,
    flag: Boolean,
    callback: Function4<UUID, IntArray, Int, Int, Unit>
) {
    // A recycled bitmap is never queued, so the handler is not called for this operationId.
    if (bitmap.isRecycled) return

    // With DROP_OLDEST this send never suspends; once three operations are pending, the oldest is
    // evicted and its handler is never called.
    FineTuneProcessor.channel.send(
        BitmapOperation(
            operationId = operationId,
            bitmap = bitmap,
            adjustments = AlgorithmAdjustments(
                algorithmId = algorithmId,
                algorithmAttrs = attrs,
                copyOriginal = flag
            ),
            onComplete = callback
        )
    )

    // A new queue consumer is started only when there is none or the previous one is done. The
    // consumer clears the job under the same lock as it finds the queue empty and stops.
    synchronized(FineTuneProcessor) {
        val job = FineTuneProcessor.job
        if (job == null || job.isCompleted) {
            FineTuneProcessor.job = launch(Dispatchers.Default) { processBitmapQueue(bitmap, callback) }
        }
    }
}

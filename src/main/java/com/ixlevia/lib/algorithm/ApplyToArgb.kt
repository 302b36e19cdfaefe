package com.ixlevia.lib.algorithm

import app.edit.adjust.AlgorithmAdjustments
import app.edit.adjust.ArgbOperation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Width and height go into the queued operation, so each one is processed at its own size.
 */
internal suspend fun CoroutineScope.applyToArgb(
    operationId: UUID,
    pixels: IntArray,
    algorithmId: Int,
    attrs: FloatArray,
    copyOriginal: Boolean,
    width: Int,
    height: Int,
    callback: Function4<UUID, IntArray, Int, Int, Unit>
) {
    // This never suspends: with three operations pending, a fourth evicts the oldest, and that
    // operation's handler is never called.
    FineTuneProcessor.argbChannel.send(
        ArgbOperation(
            operationId = operationId,
            argb = pixels,
            adjustments = AlgorithmAdjustments(
                algorithmId = algorithmId,
                algorithmAttrs = attrs,
                copyOriginal = copyOriginal
            ),
            width = width,
            height = height,
            onComplete = callback
        )
    )

    // A new queue consumer is started only when there is none or the previous one is done. The
    // consumer clears the job under the same lock as it finds the queue empty and stops.
    synchronized(FineTuneProcessor) {
        val job = FineTuneProcessor.argbJob
        if (job == null || job.isCompleted) {
            FineTuneProcessor.argbJob = launch(Dispatchers.Default) { processArgbQueue(width, height, callback) }
        }
    }
}

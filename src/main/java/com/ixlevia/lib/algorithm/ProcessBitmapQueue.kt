/*
 * Drains the bitmap queue. For each operation it reads the pixels from that operation's own
 * bitmap, runs the algorithm at that bitmap's width and height, and passes the same pixel array
 * and size to the operation's callback. After each item it checks, under the lock on
 * `FineTuneProcessor`, whether the queue is empty. If so it clears the job and returns, letting
 * the next send start a new consumer.
 */
package com.ixlevia.lib.algorithm

import app.edit.adjust.AlgorithmAdjustments
import app.edit.adjust.BitmapOperation
import android.graphics.Bitmap
import com.ixlevia.photostudio.utils.BitmapUtils
import java.util.UUID

internal suspend fun processBitmapQueue(
    bitmap: Bitmap,
    callback: Function4<UUID, IntArray, Int, Int, Unit>
) {
    while (true) {
        // Suspends until an item arrives. Because the channel drops its oldest entries, older
        // pending operations may never be seen here.
        val operation = FineTuneProcessor.channel.receive()
        // Items of any other type do nothing, but the loop still runs the empty check below.
        if (operation is BitmapOperation) {
            val pixels = BitmapUtils.getPixels(operation.bitmap)
            val adjustments = operation.adjustments
            if (adjustments is AlgorithmAdjustments) {
                FineTuneProcessor.applyAlgorithm(
                    argb = pixels!!,
                    width = operation.bitmap.width,
                    height = operation.bitmap.height,
                    algorithmId = adjustments.algorithmId,
                    attrs = adjustments.algorithmAttrs,
                    copyOriginal = adjustments.copyOriginal
                )
                // The callback gets the same array that was handed to the algorithm, along with
                // the bitmap's current dimensions.
                operation.onComplete(
                    operation.operationId,
                    pixels,
                    operation.bitmap.width,
                    operation.bitmap.height
                )
            }
        }

        // The job is cleared under the lock the sender checks it under, so a later send starts a
        // new consumer.
        synchronized(FineTuneProcessor) {
            if (FineTuneProcessor.channel.isEmpty) {
                FineTuneProcessor.job = null
                return
            }
        }
    }
}

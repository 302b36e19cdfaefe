package com.ixlevia.lib.algorithm

import app.edit.adjust.AlgorithmAdjustments
import app.edit.adjust.ArgbOperation
import java.util.UUID

/**
 * Every operation drained by this consumer uses the width and height queued with it.
 */
internal suspend fun processArgbQueue(
    width: Int,
    height: Int,
    callback: Function4<UUID, IntArray, Int, Int, Unit>
) {
    while (true) {
        val operation = FineTuneProcessor.argbChannel.receive()
        if (operation is ArgbOperation) {
            val adjustments = operation.adjustments
            if (adjustments is AlgorithmAdjustments) {
                FineTuneProcessor.applyAlgorithm(
                    argb = operation.argb,
                    width = operation.width,
                    height = operation.height,
                    algorithmId = adjustments.algorithmId,
                    attrs = adjustments.algorithmAttrs,
                    copyOriginal = adjustments.copyOriginal
                )
                operation.onComplete(
                    operation.operationId,
                    operation.argb,
                    operation.width,
                    operation.height
                )
            }
        }

        // The job is cleared under the lock the sender checks it under, so a later send starts a
        // new consumer.
        synchronized(FineTuneProcessor) {
            if (FineTuneProcessor.argbChannel.isEmpty) {
                FineTuneProcessor.argbJob = null
                return
            }
        }
    }
}

package com.ixlevia.lib.algorithm

import app.edit.adjust.ArgbOperation
import app.edit.adjust.FilterAdjustments
import java.util.UUID

@Suppress("spell", "LocalVariableName", "UNUSED_VARIABLE")
internal suspend fun processFilterArgbQueue(
    width: Int,
    height: Int,
    callback: Function4<UUID, IntArray, Int, Int, Unit>,
    pixels: IntArray
) {
    // Process queued operations until the channel is drained
    while (true) {
        val msg = FilterApplier.argbChannel.receive() as? ArgbOperation
        if (msg != null) {
            val msgData = msg.adjustments as? FilterAdjustments
            if (msgData != null) {
                FilterApplier.apply(
                    msg.argb,
                    msg.width,
                    msg.height,
                    msgData.filterId,
                    msgData.filterLevel,
                    msgData.filterOpacity,
                    msgData.filterBrightness,
                    msgData.filterContrast,
                    msgData.flip,
                    msgData.rotate90
                )
                msg.onComplete(msg.operationId, msg.argb, msg.width, msg.height)
            }
        }
        // The loop ends once the queue is empty. The job is cleared under the lock
        // applyFilterToArgb checks it under, so the next send launches a fresh worker.
        synchronized(FilterApplier) {
            if (FilterApplier.argbChannel.isEmpty) {
                FilterApplier.argbJob = null
                break
            }
        }
    }
}

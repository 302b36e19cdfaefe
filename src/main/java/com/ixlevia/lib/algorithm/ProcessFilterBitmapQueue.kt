package com.ixlevia.lib.algorithm

import app.edit.adjust.BitmapOperation
import app.edit.adjust.FilterAdjustments
import com.ixlevia.photostudio.utils.BitmapUtils
import java.util.UUID

@Suppress("spell", "LocalVariableName", "UNUSED_VARIABLE")
internal suspend fun processFilterBitmapQueue(callback: Function4<UUID, IntArray, Int, Int, Unit>) {
    // Process queued operations until the channel is drained
    while (true) {
        val msg = FilterApplier.channel.receive() as? BitmapOperation
        if (msg != null) {
            val msgData = msg.adjustments as? FilterAdjustments
            if (msgData != null) {
                val pixels = BitmapUtils.getPixels(msg.bitmap)!!
                FilterApplier.apply(
                    pixels,
                    msg.bitmap.width,
                    msg.bitmap.height,
                    msgData.filterId,
                    msgData.filterLevel,
                    msgData.filterOpacity,
                    msgData.filterBrightness,
                    msgData.filterContrast,
                    msgData.flip,
                    msgData.rotate90
                )
                // The callback receives the pixel array read from the bitmap and the bitmap's
                // size, not the bitmap itself.
                msg.onComplete(msg.operationId, pixels, msg.bitmap.width, msg.bitmap.height)
            }
        }
        // The loop ends once the queue is empty, so this job completes. The job is cleared under
        // the lock applyFilterToBitmap checks it under, so a later send launches a new worker.
        synchronized(FilterApplier) {
            if (FilterApplier.channel.isEmpty) {
                FilterApplier.job = null
                break
            }
        }
    }
}

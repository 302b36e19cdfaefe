package com.ixlevia.lib.algorithm

import app.edit.adjust.ArgbOperation
import app.edit.adjust.FilterAdjustments
import callbacks.ItemClickHandler
import java.util.UUID

@Suppress("spell", "LocalVariableName", "UNUSED_VARIABLE")
internal suspend fun filtersApply16Receive(
    _width: Int,
    _height: Int,
    callback: ItemClickHandler<UUID, IntArray, Int, Int, Unit>,
    pixels: IntArray
) {
    // Process queued operations until the channel is drained
    while (true) {
        // BitmapOperation messages from filtersApply11 share this channel and are skipped here
        // without a callback.
        val msg = Filters.channel.receive() as? ArgbOperation
        if (msg != null) {
            val msgData = msg.data as? FilterAdjustments
            if (msgData != null) {
                Filters.apply(
                    msg.argb,
                    _width,
                    _height,
                    msgData.filterId,
                    msgData.filterLevel,
                    msgData.filterOpacity,
                    msgData.filterBrightness,
                    msgData.filterContrast,
                    msgData.flip,
                    msgData.rotate90
                )
                // The callback receives the array and size given when this worker was launched.
                callback.invoke(msg.operationId, pixels, _width, _height)
            }
        }
        // The loop ends once the queue is empty, so the next send launches a fresh worker.
        if (Filters.channel.isEmpty) {
            break
        }
    }
}

/*
 * Waits one tap timeout, then selects a touchable layer in the style layout, either by UUID or by
 * position counted from the top of the list.
 */
package com.ixlevia.posters.ui.view

import android.view.ViewConfiguration
import com.ixlevia.posters.data.LayerOperation
import kotlinx.coroutines.delay
import java.util.UUID

internal suspend fun updateLayersOperations(operation: LayerOperation, controller: StyleController) {
    delay(ViewConfiguration.getTapTimeout().toLong())
    // Throws ClassCastException for any operation other than Select.
    val selectOperation = operation as LayerOperation.Select
    val layer = if (selectOperation.layerUUID.isNotEmpty()) {
        val targetUUID = UUID.fromString(selectOperation.layerUUID)
        controller.styleLayout.touchableLayers.firstOrNull { it.style.uuid == targetUUID }
    } else {
        // The position counts from the end of the list, e.g. with three layers position 0 picks
        // the last one; a position out of range gives null, which is passed on.
        controller.styleLayout.touchableLayers.let { layers ->
            layers.reversed().getOrNull(selectOperation.position)
        }
    }
    controller.styleLayout.setSelected(layer)
}

/*
 * Wraps a style layer as a two-float callback that forwards both values to its onPan.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.StyleLayer

class HandleTouchUpSelectedLayerShift(val receiver: StyleLayer<*, *>) : Function2<Float, Float, Unit> {
    override fun invoke(p1: Float, p2: Float) {
        receiver.onPan(p1, p2)
    }

}

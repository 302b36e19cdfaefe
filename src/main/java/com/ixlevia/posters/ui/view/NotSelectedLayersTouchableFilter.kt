package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.BaseLayer

/**
 * Accepts only layers whose isRotatable is true; all others are filtered out.
 */
internal object NotSelectedLayersTouchableFilter : (BaseLayer<*, *>) -> Boolean {
    override fun invoke(layer: BaseLayer<*, *>): Boolean {
        return layer.isRotatable
    }
}

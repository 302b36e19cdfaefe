package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.BaseLayer

/**
 * Keeps only layers whose isRotatable is true, the same test as NotSelectedLayersTouchableFilter.
 */
internal object SortLayersFilter : (BaseLayer<*, *>) -> Boolean {
    override fun invoke(layer: BaseLayer<*, *>): Boolean {
        return layer.isRotatable
    }
}

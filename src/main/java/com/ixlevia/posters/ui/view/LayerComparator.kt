package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.BaseLayer

/**
 * Orders layers by styleItem.layerIndex, lowest first; equal indices compare as 0.
 */
class LayerComparator : Comparator<BaseLayer<*, *>> {
    override fun compare(o1: BaseLayer<*, *>, o2: BaseLayer<*, *>): Int {
        return compareValues(o1.styleItem.layerIndex, o2.styleItem.layerIndex)
    }
}

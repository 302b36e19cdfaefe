/*
 * Orders style layers ascending by styleItem.layerIndex, so a lower index sorts before a higher
 * one.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.StyleLayer

class LayerComparator : Comparator<StyleLayer<*, *>> {
    override fun compare(o1: StyleLayer<*, *>, o2: StyleLayer<*, *>): Int {
        return compareValues(o1.styleItem.layerIndex, o2.styleItem.layerIndex)
    }
}

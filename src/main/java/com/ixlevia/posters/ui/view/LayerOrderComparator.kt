/*
 * Orders style layers by the ascending layerIndex of their style, casting each item to StyleLayer.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.StyleLayer

class LayerOrderComparator<T> : Comparator<T> {

    override fun compare(layer1: T, layer2: T): Int =
        compareValues((layer1 as StyleLayer<*, *>).style.layerIndex, (layer2 as StyleLayer<*, *>).style.layerIndex)
}

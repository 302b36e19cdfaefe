/*
 * Predicate over style layers that keeps only those whose isRotatable flag is true.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.StyleLayer

internal object SortLayersFilter : (StyleLayer<*, *>) -> Boolean {
    override fun invoke(layer: StyleLayer<*, *>): Boolean {
        return layer.isRotatable
    }
}

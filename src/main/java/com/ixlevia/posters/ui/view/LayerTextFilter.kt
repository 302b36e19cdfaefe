/*
 * Predicate that accepts any StyleTextLayer; null gives false.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.StyleTextLayer

object LayerTextFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is StyleTextLayer<*>
    }
}

package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.StyleLayer

/**
 * Accepts only layers whose isOffsetApplied is true; all others are filtered out.
 */
internal object NotSelectedLayersTouchableFilter : (StyleLayer<*, *>) -> Boolean {
    override fun invoke(layer: StyleLayer<*, *>): Boolean {
        return layer.isOffsetApplied
    }
}

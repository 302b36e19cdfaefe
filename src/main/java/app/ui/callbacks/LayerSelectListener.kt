package app.ui.callbacks

import com.ixlevia.posters.ui.layer.StyleLayer

/**
 * Callback for layer selection.
 */
fun interface LayerSelectListener {
    /**
     * Handles layer selection.
     *
     * @param layer - The selected layer.
     */
    fun onLayerSelected(layer: StyleLayer<*, *>)
}

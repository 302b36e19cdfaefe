/*
 * Declares a single accessor that returns a layer's LayerCallbacks, or null.
 */
package com.ixlevia.posters.ui.layer

interface LayerProvider {

    fun getLayerState(): LayerCallbacks?
}

package app.ui.callbacks

import android.view.MotionEvent
import com.ixlevia.posters.ui.layer.StyleLayer

/**
 * Listener callback for touch events for a layer.
 */
interface LayerTouchListener {
    /**
     * Handles touch events for the specified layer.
     *
     * @param layer The layer being updated.
     * @param event The touch event.
     */
    fun onLayerTouch(layer: StyleLayer<*, *>, event: MotionEvent)
}

package app.listeners;

import com.ixlevia.posters.ui.layer.StyleLayer;

/**
 * Exposes the current StyleLayer with both type parameters left as wildcards.
 */
public interface LayerProvider {

    /**
     * method return {@link StyleLayer}
     * @return current {@link StyleLayer}
     */
    StyleLayer<?, ?> getLayer();
}

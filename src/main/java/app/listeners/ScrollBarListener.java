package app.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

/**
 * Receives the moved bar itself, so one listener can tell several bars apart.
 */
public interface ScrollBarListener {

    /**
     * Notifies the listener that {@code CustomScrollBar} has changed.
     * @param scrollBar The view calling this method
     */
    void onScrollBarMoved(CustomScrollBar scrollBar);
}

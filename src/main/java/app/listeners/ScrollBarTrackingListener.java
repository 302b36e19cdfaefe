package app.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

/**
 * Reports the start and stop of a drag, passing the bar itself so one listener can serve several
 * bars.
 */
public interface ScrollBarTrackingListener {

    /**
     * Called when the user starts a drag gesture.
     * @param scrollBar The view associated with this listener
     */
    void onStartTrackingTouch(CustomScrollBar scrollBar);

    /**
     * Called when the user stops a drag gesture.
     * @param scrollBar The view associated with this listener
     */
    void onStopTrackingTouch(CustomScrollBar scrollBar);
}

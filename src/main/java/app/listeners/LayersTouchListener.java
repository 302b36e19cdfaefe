package app.listeners;

/**
 * Lets a panel block and unblock touches on the layers that are not selected.
 */
public interface LayersTouchListener {
    void setLayersTouchEnabled(boolean enabled);
}

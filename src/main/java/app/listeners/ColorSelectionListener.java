package app.listeners;

/**
 * Callback that receives a selected color as a single int value.
 */
public interface ColorSelectionListener {

    /**
     * Notifies the listener that a color has been selected.
     * @param color The selected color
     */
    void colorSelected(int color);
}

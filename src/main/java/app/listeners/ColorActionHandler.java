package app.listeners;

/**
 * A colour panel's host: told when a colour is applied with a touch on the panel.
 */
public interface ColorActionHandler {
    void onTouchApplyColor();
}

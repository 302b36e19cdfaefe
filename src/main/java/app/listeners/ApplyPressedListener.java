package app.listeners;

/**
 * Told when the apply (done) button of an options panel is pressed.
 */
public interface ApplyPressedListener {
    void onApplyPressed();
}

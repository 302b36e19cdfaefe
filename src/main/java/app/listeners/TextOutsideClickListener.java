package app.listeners;

/**
 * Told when a tap on the text editor misses every text.
 */
public interface TextOutsideClickListener {
    void onTextOutsideClick();
}

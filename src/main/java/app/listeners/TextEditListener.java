/*
 * Callback for the start, apply and reset stages of text editing.
 */
package app.listeners;

public interface TextEditListener {
    void onTextEditStart();
    void onTextEditApply();
    void onTextEditReset();
}

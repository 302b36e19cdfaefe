/*
 * Callback with separate hooks for single and double clicks on text.
 */
package app.listeners;

public interface TextClickListener {
    void onTextClick();
    void onTextDoubleClick();
}

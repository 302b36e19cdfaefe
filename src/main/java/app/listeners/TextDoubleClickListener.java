/*
 * Single-method callback, without arguments, for a double click on text.
 */
package app.listeners;

public interface TextDoubleClickListener {
    void onTextDoubleClick();
}

/*
 * Callback for requests to add a color or edit one at a position.
 */
package app.listeners;

public interface ColorEditListener {
    void onAddColor();
    void onEditColor(int position, int color);
}

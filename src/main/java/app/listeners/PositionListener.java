/*
 * Callback invoked with the new integer position when it changes.
 */
package app.listeners;

public interface PositionListener {
    void onPositionChanged(int position);
}

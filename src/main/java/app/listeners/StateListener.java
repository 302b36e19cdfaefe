/*
 * Argument-free callback signalling that some state has changed.
 */
package app.listeners;

public interface StateListener {
    void onStateChanged();
}

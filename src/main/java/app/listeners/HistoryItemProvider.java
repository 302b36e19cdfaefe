package app.listeners;

/**
 * Builds the history item that records the current state for the given event.
 */
public interface HistoryItemProvider<T> {
    T getItem(String event);
}

package app.ui.callbacks

/**
 * History listener callback.
 *
 * @param T The type of value being tracked.
 */
interface HistoryListener<T> {
    /**
     * Handles a change of the tracked value.
     *
     * @param previous The previous value.
     * @param isFromHistory Whether the change comes from history.
     */
    fun onHistoryChanged(previous: T, isFromHistory: Boolean)
}

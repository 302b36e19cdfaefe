package app.ui.callbacks

/**
 * Previous value listener.
 *
 * @param T The type of value being tracked.
 */
interface PreviousListener<T> {
    /**
     * Handles a change of the tracked value.
     *
     * @param previous The previous value.
     */
    fun onPreviousChanged(previous: T)
}

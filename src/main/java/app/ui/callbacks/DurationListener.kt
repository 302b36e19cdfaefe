package app.ui.callbacks

/**
 * Duration listener callback.
 */
fun interface DurationListener {
    /**
     * Handles updates to the animation duration.
     *
     * @param duration The new duration.
     */
    fun onDurationChanged(duration: Int)
}

package app.ui.callbacks

/**
 * Progress listener callback.
 */
fun interface ProgressListener {
    /**
     * Handles changes to a progress value.
     *
     * @param progress - The current progress value.
     */
    fun onProgressChanged(progress: Int)
}

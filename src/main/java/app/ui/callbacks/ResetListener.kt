package app.ui.callbacks

/**
 * Reset listener callback.
 */
fun interface ResetListener {
    /**
     * Handles when a reset action should be applied.
     */
    fun onReset()
}

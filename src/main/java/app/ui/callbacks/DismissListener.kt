package app.ui.callbacks

/**
 * Dismiss callback.
 */
fun interface DismissListener {
    /**
     * Handles dismiss actions.
     */
    fun onDismiss()
}
